package ch.cydarel.iee.cmpg.pgdspider;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;

import javax.swing.SwingUtilities;

/**
 * The class for starting the graphical interface of PGD Spider.
 */
public class PGDSpider
{

  /**
   * The main method creating the GUI.
   * It is a entry for the graphical interface.
   * @param args The arguments for starting up the program
   * @throws Exception If the creation of the graphical interface fails.
   */
  public static void main(String[] args) throws Exception
  {
    // invokeAndWait builds the GUI on the Swing event dispatch thread and waits for it, so a
    // failed construction reaches the catch below (wrapped in an InvocationTargetException).
    try
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          // Let the GUI do all the remaining work and work from that
          PGDSpiderGUI pgdSpiderGUI = new PGDSpiderGUI();

          pgdSpiderGUI.setAlwaysOnTop(false);
        }
      });
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      // Exit status 1 marks a failed start.
      System.exit(1);
    }
  }
 
}
