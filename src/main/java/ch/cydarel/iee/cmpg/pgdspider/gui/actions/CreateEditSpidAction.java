package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.PGDSpiderSpidEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the SPID editor to create or edit a SPID file.
 */
public class CreateEditSpidAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public CreateEditSpidAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "createEditSpid" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("createEditSpid"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The editor is modal: the constructor returns once it is closed.
    new PGDSpiderSpidEditor(controller, false);
  }

}
