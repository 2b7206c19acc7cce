package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.ConfigurationWindow;
import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the configuration window.
 */
public class OptionsAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public OptionsAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "options" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("options"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The configuration window shows itself and disables the main window until it is closed.
    new ConfigurationWindow(controller);
  }

}
