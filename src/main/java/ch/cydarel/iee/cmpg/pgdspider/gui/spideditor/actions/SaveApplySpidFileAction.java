/*
 * Saves the editor's parser and writer answers as a SPID file and, in the apply variant, hands the
 * new handler to the editor to apply. The target file is the editor's current SPID file, else one
 * picked in a save dialog, else a name built from the two format names. Its extension is then
 * forced to the first listed SPID extension. GUI answers are copied into their questions first,
 * then one Properties set per side is filled and written through a SpidFileHandlerImpl. The window
 * is closed at the end whether or not the write succeeded.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.question.GUIQuestion;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.PGDSpiderSpidEditor;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfo;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileInfoFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandler;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandlerImpl;
import ch.cydarel.iee.cmpg.pgdspider.util.FileUtils;
import ch.cydarel.iee.cmpg.pgdspider.util.PGDFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SaveApplySpidFileAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final Logger log = LogManager.getLogger(getClass().getName());

  /**
   * Reserved keys that store the format names alongside the question ids in each Properties set.
   */
  private static final String WRITER_FORMAT = "WRITER_FORMAT";
  private static final String PARSER_FORMAT = "PARSER_FORMAT";

  private final PGDSpiderSpidEditor controller;
  /**
   * Fixed at construction; it chooses both the label and whether applySpidFile runs after a
   * successful save.
   */
  private final boolean applyAfterSave;

  public SaveApplySpidFileAction(PGDSpiderSpidEditor parent) {
    this.controller = parent;
    applyAfterSave = false;
    updateTitle();
  }

  public SaveApplySpidFileAction(PGDSpiderSpidEditor parent, boolean apply) {
    this.controller = parent;
    applyAfterSave = apply;
    updateTitle();
  }

  public void updateTitle() {
    if (applyAfterSave) {
      putValue(NAME, controller.getTranslator().translate("saveApplySpidFile"));
    } else {
      putValue(NAME, controller.getTranslator().translate("saveSpidFile"));
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    File saveFile = controller.getSpidFileToEdit();
    if (saveFile == null) {
      FileInfo fileInfo = FileInfoFactory.getSpidFileInfo();
      FileFilter fileFilter = new PGDFileFilter(fileInfo.getFileDescription(), fileInfo.getFileExtensions());
      // The chooser is offered only when the editor has no file yet, so an existing SPID file is
      // overwritten without asking.
      saveFile = getFile(controller.getTranslator().translate("saveAs"), null, fileFilter);
    }
    if (saveFile == null) {
      // if the save filechooser does not set the filename, generate a
      // default one
      log.info("No filename was set. Generate default filename.");
      // Reached when the dialog was cancelled. For example, formats named FOO and BAR give
      // "FOO_to_BAR.spid", a relative path resolved against the working directory.
      saveFile = new File(controller.getParser().getFormat().name() + "_to_" + controller.getWriter().getFormat().name() + ".spid");
    }

    // avoid files like "blubber" or "blubber."
    FileInfo fileInfo = FileInfoFactory.getSpidFileInfo();
    // The extension is lowercased and given a leading dot before the lookup, so list entries are
    // compared in that form. When there is no match, trailing dots are stripped and the first
    // listed extension is appended, so "run.." becomes "run" plus that extension. With an empty
    // list, only the dots are removed.
    if (!fileInfo.getFileExtensions().contains("." + FileUtils.getExtension(saveFile).toLowerCase())) {
      String ext = "";
      if (!fileInfo.getFileExtensions().isEmpty()) {
        ext = fileInfo.getFileExtensions().get(0);
      }
      log.debug("Added file extension: " + ext);
      String path = saveFile.getAbsolutePath();
      while (path.endsWith(".")) {
        path = path.substring(0, (path.length() - 1));
      }
      saveFile = new File(path + ext);
    }

    // make sure all answers are saved before saving to file
    for (GUIQuestion gq : controller.getGuiQuestionCache().values()) {
      gq.saveAnswer();
    }
    try {
      // convert parser properties to Properties and save
      Properties parserProperties = new Properties();
      parserProperties.setProperty(PARSER_FORMAT, controller.getParser().getFormat().name());
      for (Question q : controller.getParser().getParserQuestions()) {
        // Null answers are stored as empty strings, because Properties does not accept null
        // values.
        String answer = (q.getAnswer() != null) ? q.getAnswer() : "";
        parserProperties.setProperty(q.getId(), answer);
      }

      Properties writerProperties = new Properties();
      writerProperties.setProperty(WRITER_FORMAT, controller.getWriter().getFormat().name());
      for (Question q : controller.getWriter().getWriterQuestions()) {
        String answer = (q.getAnswer() != null) ? q.getAnswer() : "";
        writerProperties.setProperty(q.getId(), answer);
      }

      // The same handler that wrote the file is reused for apply, so the editor gets exactly the
      // saved properties without reading them back.
      SpidFileHandler handler = new SpidFileHandlerImpl();
      handler.setParserProperties(parserProperties);
      handler.setWriterProperties(writerProperties);
      handler.saveSpidFile(saveFile);
      log.info("Saved SPID file as: " + saveFile.getName());

      if (applyAfterSave) {
        // save and apply spid file = call apply with currently created
        // SPID handler
        controller.applySpidFile(handler);
      }
    } catch (IOException ioEx) {
      // On failure the exception is only logged, apply is skipped, and the window is still closed
      // below.
      log.warn("Error writing transformation script");
      log.debug("Error writing transformation script" + ioEx, ioEx);
    }
    // close the window
    controller.closeWindow();
  }

  /**
   * Returns the file approved in the chooser, or null when it is cancelled. A null directory keeps
   * the chooser's default.
   */
  public File getFile(String title, String directory, FileFilter fileFilter) {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(title);
    fileChooser.setFileFilter(fileFilter);
    if (directory != null) {
      fileChooser.setCurrentDirectory(new File(directory));
    }
    // Cancel, closing the dialog and errors all return null, which sends actionPerformed to the
    // generated default name.
    if (fileChooser.showSaveDialog(controller) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return fileChooser.getSelectedFile();
  }
}
