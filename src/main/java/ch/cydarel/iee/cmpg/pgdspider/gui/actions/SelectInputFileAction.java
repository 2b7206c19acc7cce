package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Lets the user choose one or more input files of the selected input format.
 */
public class SelectInputFileAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public SelectInputFileAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "selectInputFile" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("selectInputFile"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FileInfo fileInfo = FileInfoFactory.getFileInfoInstance(controller.getSelectedInputFormat());
    File[] files = controller.getFiles(controller.getTranslator().translate("inputFile"),
        new PGDFileFilter(fileInfo.getFileDescription(), fileInfo.getFileExtensions()));
    // On cancel the current selection is kept; an empty array would make setInputfiles throw.
    if (files != null && files.length > 0) {
      controller.setInputfiles(files);
    }
  }

}
