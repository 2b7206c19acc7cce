/*
 * Runs one file conversion off the Swing event thread. The constructor builds the parser and
 * writer for the selected formats and loads their answers from the GUI's SPID file handler.
 * doInBackground then parses the active input file into a PGD and writes it to the output file at
 * the same index. While parsing, a timer task copies the parser's progress into the GUI every 100
 * ms. Parse errors are shown through the GUI, write errors are logged, and the outer finally
 * always restores the cursor and re-enables the GUI.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.tasks;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.lang.Translator;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ExceptionMessage;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ParseException;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.SpiderParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.util.ParserFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.util.WriterFactory;
import ch.cydarel.iee.cmpg.pgdspider.pgd.PGD;

import java.awt.Cursor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterThread extends SwingWorker<Void, Void> {

	public ConverterThread(PGDSpiderGUI guiController) throws FileNotFoundException {

		this.controller = guiController;
		this.translator = controller.getTranslator();

		// instance parser and writer according to the selected formats
		parser = ParserFactory.getParserInstance(
				controller, controller.getSelectedInputFormat());
		writer = WriterFactory.getWriterInstance(
				controller, controller.getSelectedOutputFormat());

		// set the parser and writer questions so the settings are taken into
		// account while parsing and writing
		for (Question q : parser.getParserQuestions()) {
			// Each answer is looked up by question id; loading them in the constructor ensures the
			// settings are in place before parsing and writing start.
			q.setAnswer(controller.getSpidFileHandler().getProperty(q.getId()));
		}
		for (Question q : writer.getWriterQuestions()) {
			q.setAnswer(controller.getSpidFileHandler().getProperty(q.getId()));
		}
	}

	@Override
	public Void doInBackground() {
		try {
			// show wait cursor
			controller.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			// parse input file
			InputStream inputStream = new FileInputStream(
					controller.getInputfiles()[controller.getActiveFile()]);

			// For a file stream this is normally the remaining file length. It serves as the
			// progress maximum, so setDone(maxProgress) fills the bar.
			final int maxProgress = inputStream.available();
			controller.setPending(maxProgress);
			controller.setDone(0);

			Timer progressTimer = new Timer();
			TimerTask updater = new ParseProgressUpdater(controller, parser);
			// Starts at once and repeats every 100 ms on the timer's own thread until the timer is
			// cancelled.
			progressTimer.schedule(updater, 0, 100);

			PGD pgd = null;
			// An OutOfMemoryError or ParseException leaves pgd null, so the specific messages are
			// followed by the generic parse error below.
			try {
				pgd = parser.parse(inputStream);
				updater.cancel();
				// The bar is set to full only when parsing returns normally.
				controller.setDone(maxProgress);
			} catch (OutOfMemoryError er) {
				controller.displayExceptionMessage(new ExceptionMessage("Error", er.getMessage()));
			} catch (ParseException pEx) {
				if (pEx.hasExceptionMessages()) {
					for (ExceptionMessage em : pEx.getExceptionMessages()) {
						controller.displayExceptionMessage(em);
					}
				}
			} finally {
				// parsing is over, stop the progress updates
				progressTimer.cancel();
				// we dont need the input stream anymore.
				inputStream.close();
				// Force collection
				System.gc();
			}

			// do the write
			if (pgd != null) {
				// write to file
				OutputStream outputStream = null;
				// The output index is the same active index used for the input, so the input and
				// output arrays are expected to line up.
				try {
					outputStream = new
					FileOutputStream(controller.getOutputfiles()[controller.getActiveFile()]);
					writer.write(pgd, outputStream);
					// The view-output action is enabled only after write returns without throwing.
					controller.setViewOutputfileActionEnabled(true);
					log.info(translator.translate("translationCompleted"));
				} catch (Exception ex) {
					updater.cancel();
					log.error("Unable to write outputfile!");
					log.debug(ex.getMessage(), ex);
				} catch (Error er) {
					updater.cancel();
					controller.displayExceptionMessage(new ExceptionMessage("Error", er.getMessage()));
				} finally {
					// we dont need the pgd anymore. Force collection
					pgd = null;
					progressTimer.cancel();
					System.gc();
					// the writer is done with the output stream
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} else {
				controller.displayExceptionMessage(new ExceptionMessage("Parse Error", "Unable to parse input data."));
			}

		} catch (Throwable th) {
			// Catches anything not handled above, such as a missing input file or a failing close,
			// and only logs it.
			log.error("Unable to convert file!");
			log.debug(th.getMessage(), th);

		} finally {
			// Runs after every outcome so the GUI is never left busy; the return here makes the
			// method always complete normally with null.
			controller.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			controller.setActionsEnabled(true);
			controller.triggerActive(true);
			return null;
		}
	}
	
	/**
	 * Runs on the timer thread and reads getParseProgress while parse is still running on the
	 * worker thread.
	 */
	class ParseProgressUpdater extends TimerTask {
		
		public ParseProgressUpdater(PGDSpiderGUI controller, SpiderParser parser) {
			myController = controller;
			myParser = parser;
		}
		
		public void run() {
			myController.setDone(myParser.getParseProgress());
		}
		
		private final SpiderParser myParser;
		private final PGDSpiderGUI myController;
		
	}

	private final Logger log = LogManager.getLogger(getClass().getName());
	private final SpiderParser parser;
	private final SpiderWriter writer;

	private final PGDSpiderGUI controller;

	private final Translator translator;
}
