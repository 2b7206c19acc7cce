package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Drops the loaded SPID file.
 */
public class DropSpidFileAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public DropSpidFileAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "dropSpidFile" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("dropSpidFile"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // A null file resets the SPID handler, shows the placeholder and disables this action.
    controller.setSpidFile(null);
  }

}
