package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.gui.fileviewer.FileViewer;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Shows the first output file in a viewer window.
 */
public class ViewOutpufileAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public ViewOutpufileAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "viewOutputFile" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("viewOutputFile"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The arrays are reset to null when the window is rebuilt, while this action may stay enabled.
    File[] files = controller.getOutputfiles();
    if (files != null && files.length > 0 && files[0].isFile()) {
      new FileViewer(files[0]);
    }
  }

}
