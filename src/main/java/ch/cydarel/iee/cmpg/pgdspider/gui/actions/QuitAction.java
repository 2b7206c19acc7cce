package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Quits PGDSpider through the main window's close method.
 */
public class QuitAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public QuitAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "exit" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("exit"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // closePGDSpider saves the window size and the config, then exits the VM.
    controller.closePGDSpider();
  }

}
