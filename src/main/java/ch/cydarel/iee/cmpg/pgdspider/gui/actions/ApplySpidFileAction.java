package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.question.GUIQuestion;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.PGDSpiderSpidEditor;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandler;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandlerImpl;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies the current parser and writer answers of the SPID editor without saving a SPID file,
 * then closes the editor.
 */
public class ApplySpidFileAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final Logger log = LogManager.getLogger(getClass().getName());

  private static final String WRITER_FORMAT = "WRITER_FORMAT";
  private static final String PARSER_FORMAT = "PARSER_FORMAT";

  private final PGDSpiderSpidEditor controller;

  public ApplySpidFileAction(PGDSpiderSpidEditor parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "apply" text; call again to refresh it after the language
   * changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("apply"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Answers still held in the GUI widgets must reach the Question objects first.
    for (GUIQuestion gq : controller.getGuiQuestionCache().values()) {
      gq.saveAnswer();
    }

    SpidFileHandler handler = new SpidFileHandlerImpl();
    handler.setParserProperties(toProperties(PARSER_FORMAT, controller.getParser().getFormat().name(),
        controller.getParser().getParserQuestions()));
    handler.setWriterProperties(toProperties(WRITER_FORMAT, controller.getWriter().getFormat().name(),
        controller.getWriter().getWriterQuestions()));

    // The handler has no file, so the editor copies only its properties to the main window.
    controller.applySpidFile(handler);
    log.info("Applied SPID settings: " + controller.getParser().getFormat().name() + " -> "
        + controller.getWriter().getFormat().name());

    controller.closeWindow();
  }

  /**
   * The format name under formatKey, then each question id with its answer (getAnswer() gives "" if unanswered).
   */
  private static Properties toProperties(String formatKey, String format, List<Question> questions) {
    Properties properties = new Properties();
    properties.setProperty(formatKey, format);
    for (Question q : questions) {
      properties.setProperty(q.getId(), q.getAnswer());
    }
    return properties;
  }
}
