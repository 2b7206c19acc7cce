/*
 * Swing action labelled with the translated "apply" text; firing it makes the editor change its
 * format and then shows the editor window again.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.PGDSpiderSpidEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ChangeFormatAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private PGDSpiderSpidEditor controller;

  public ChangeFormatAction(PGDSpiderSpidEditor parent) {
    this.controller = parent;
    // The label is set once here, and updateTitle can be called again to reload it from the
    // translator.
    updateTitle();
  }

  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("apply"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    controller.changeFormat();
    controller.setVisible(true);
  }

}
