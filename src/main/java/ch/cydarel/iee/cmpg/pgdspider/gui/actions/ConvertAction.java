package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.PGDSpiderSpidEditor;
import ch.cydarel.iee.cmpg.pgdspider.gui.tasks.ConverterThread;
import ch.cydarel.iee.cmpg.pgdspider.lang.Translator;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandler;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts the selected input files, one after another, input i to output i. Without a SPID file
 * matching the selected formats, the SPID editor is shown first.
 */
public class ConvertAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final Logger log = LogManager.getLogger(getClass().getName());

  private final PGDSpiderGUI controller;

  // the output names this action derived last, and the name the user chose that they come from
  private File[] derivedOut;
  private File chosenOut;

  public ConvertAction(PGDSpiderGUI parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "convert" text; call again to refresh it after the
   * language changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("convert"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Translator t = controller.getTranslator();
    File[] in = controller.getInputfiles();
    if (in == null || in.length == 0) {
      JOptionPane.showMessageDialog(controller, t.translate("inputFile") + ": " + t.translate("selectAFile"),
          t.translate("hint"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    File[] out = controller.getOutputfiles();
    if (out != null && out == derivedOut) {
      out = new File[] {chosenOut};
      controller.setOutputfiles(out);
    }
    if (out != null && out.length == 1 && in.length > 1) {
      // One output per input: <dir>/<outbase>_<inbase><outext>
      String outName = out[0].getName();
      String outExt = outName.lastIndexOf('.') < 0 ? "" : outName.substring(outName.lastIndexOf('.'));
      File[] derived = new File[in.length];
      for (int i = 0; i < in.length; i++) {
        String inName = in[i].getName();
        String inBase = inName.lastIndexOf('.') > 0 ? inName.substring(0, inName.lastIndexOf('.')) : inName;
        derived[i] = new File(out[0].getParentFile(),
            outName.substring(0, outName.length() - outExt.length()) + "_" + inBase + outExt);
      }
      controller.setOutputfiles(derived);
      chosenOut = out[0];
      out = derivedOut = derived;
    }
    if (out == null || out.length != in.length) {
      JOptionPane.showMessageDialog(controller, t.translate("outputFile") + ": " + t.translate("specifyAFile"),
          t.translate("hint"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // No SPID file, or one for other formats: let the user answer the questions first. The editor
    // is modal and gives no result, so the conversion goes on either way; questions still
    // unanswered are asked while converting.
    SpidFileHandler handler = controller.getSpidFileHandler();
    if (handler.getSpidFile() == null
        || handler.getParserFormat() != controller.getSelectedInputFormat()
        || handler.getWriterFormat() != controller.getSelectedOutputFormat()) {
      new PGDSpiderSpidEditor(controller, true);
    }

    controller.setActionsEnabled(false);
    controller.setActiveFile(0);
    startConverter(in.length);
  }

  /**
   * Starts a converter for the active file; when it is done, the next file follows. The files run
   * one after another because the active file index is shared.
   */
  private void startConverter(final int fileCount) {
    ConverterThread converter;
    try {
      converter = new ConverterThread(controller);
    } catch (FileNotFoundException ex) {
      log.error("Unable to convert file!");
      log.debug(ex.getMessage(), ex);
      controller.setActiveFile(0);
      controller.setActionsEnabled(true);
      return;
    }
    converter.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
          if (controller.getNextActiveFile() < fileCount) {
            // the finished converter has enabled the actions again
            controller.setActionsEnabled(false);
            startConverter(fileCount);
          } else {
            controller.setActiveFile(0);
          }
        }
      }
    });
    converter.execute();
  }

}
