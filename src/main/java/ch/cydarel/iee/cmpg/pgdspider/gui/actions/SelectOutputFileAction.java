package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.util.FileUtils;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Lets the user specify the output file of the selected output format. Several input files get
 * their own output files, derived from this one when converting.
 */
public class SelectOutputFileAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public SelectOutputFileAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "selectOutputFile" text; call again to refresh it after
   * the language changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("selectOutputFile"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FileInfo fileInfo = FileInfoFactory.getFileInfoInstance(controller.getSelectedOutputFormat());
    File file = controller.getOutFile(controller.getTranslator().translate("outputFile"),
        new PGDFileFilter(fileInfo.getFileDescription(), fileInfo.getFileExtensions()));
    if (file == null) {
      return;
    }
    // avoid files like "blubber" or "blubber.": several writers cut the name at its last dot.
    // Same rule as SaveApplySpidFileAction.
    if (!fileInfo.getFileExtensions().contains("." + FileUtils.getExtension(file).toLowerCase())) {
      String ext = fileInfo.getFileExtensions().isEmpty() ? "" : fileInfo.getFileExtensions().get(0);
      String path = file.getAbsolutePath();
      while (path.endsWith(".")) {
        path = path.substring(0, path.length() - 1);
      }
      file = new File(path + ext);
    }
    controller.setOutputfiles(new File[] {file});
  }

}
