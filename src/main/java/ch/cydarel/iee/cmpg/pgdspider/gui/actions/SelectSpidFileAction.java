package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Lets the user choose a SPID file and loads it.
 */
public class SelectSpidFileAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final PGDSpiderGUI controller;

  public SelectSpidFileAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "selectSpidFile" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("selectSpidFile"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FileInfo fileInfo = FileInfoFactory.getSpidFileInfo();
    File file = controller.getSpidFile(controller.getTranslator().translate("spidFilePanel"),
        new PGDFileFilter(fileInfo.getFileDescription(), fileInfo.getFileExtensions()));
    // On cancel nothing changes; setSpidFile(null) would drop the loaded SPID file.
    if (file != null) {
      controller.setSpidFile(file);
    }
  }

}
