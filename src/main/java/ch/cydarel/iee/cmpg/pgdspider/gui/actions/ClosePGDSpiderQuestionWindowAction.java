package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.PGDSpiderSpidEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Closes the SPID editor without saving or applying anything.
 */
public class ClosePGDSpiderQuestionWindowAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final Logger log = LogManager.getLogger(getClass().getName());

  private final PGDSpiderSpidEditor controller;

  public ClosePGDSpiderQuestionWindowAction(PGDSpiderSpidEditor parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "cancel" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("cancel"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    log.info("SPID file was not saved.");
    controller.closeWindow();
  }

}
