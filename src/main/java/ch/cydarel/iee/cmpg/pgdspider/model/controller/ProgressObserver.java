package ch.cydarel.iee.cmpg.pgdspider.model.controller;

/**
 * A simple Observer to notify observers about the progress of the core
 */
public interface ProgressObserver {

  /**
   * set pending percent
   * @param pending pending amount
   */
  public void setPending(int pending);
  
  /**
   * set done percent
   * @param done done amount
   */
  public void setDone(int done);
  
  /**
   * should the gui start/stop the view icon?
   * @param active
   */
  public void triggerActive(boolean active);
	
}
