package ch.cydarel.iee.cmpg.pgdspider.model.controller;

/**
 * A simple Observer to notify observers about the progress of the core
 */
public interface ProgressObserver {

  /**
   * set pending percent
   * @param resource pending amount
   */
  public void setPending(int resource);
  
  /**
   * set done percent
   * @param resource done amount
   */
  public void setDone(int resource);
  
  /**
   * should the gui start/stop the view icon?
   * @param active
   */
  public void triggerActive(boolean active);
	
}
