package ch.cydarel.iee.cmpg.pgdspider;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.gui.tasks.ConverterThread;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts one real main window for all tests and drives it as a user does: formats chosen in its
 * lists, files and SPID file set, conversion run by ConverterThread, dialogs answered.
 */
public abstract class GuiTestSupport {

	protected static PGDSpiderGUI gui;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startGui() throws Exception {
		if (gui == null) {
			PGDSpider.main(new String[0]);
			for (Window w : Window.getWindows()) {
				if (w instanceof PGDSpiderGUI) {
					gui = (PGDSpiderGUI) w;
				}
			}
			PGDSpiderConfig.getInstance().setPathSamtools(which("samtools"));
			PGDSpiderConfig.getInstance().setPathBcftools(which("bcftools"));
		}
	}

	@After
	public void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					w.dispose();
				}
			}
			gui.setSpidFile(null);
			return null;
		});
	}

	private static String which(String program) {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			File f = new File(dir, program);
			if (f.canExecute()) {
				return f.getAbsolutePath();
			}
		}
		return "";
	}

	/** runs the call on the event thread and returns its result */
	protected static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/** a file of src/test/resources */
	protected static File resource(String name) throws Exception {
		return new File(GuiTestSupport.class.getResource("/" + name).toURI());
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** writes a file into the temporary folder */
	protected File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** a SPID file for the two formats with the given KEY=value lines */
	protected File spid(FileFormatEnum in, FileFormatEnum out, String... answers) throws IOException {
		StringBuilder text = new StringBuilder("PARSER_FORMAT=" + in.name() + "\nWRITER_FORMAT=" + out.name() + "\n");
		for (String answer : answers) {
			text.append(answer.replace("\\", "\\\\")).append('\n');
		}
		return write(in + "_to_" + out + ".spid", text.toString());
	}

	/** chooses the formats in the main window's lists */
	protected static void selectFormats(FileFormatEnum in, FileFormatEnum out) throws Exception {
		onEdt(() -> {
			List<JComboBox> lists = find(gui.getContentPane(), JComboBox.class);
			lists.get(0).setSelectedItem(in);
			lists.get(1).setSelectedItem(out);
			return null;
		});
	}

	/**
	 * Converts input into a new output file of the temporary folder, answering from a SPID file
	 * with the given lines (none: no SPID file is loaded), and returns the output file.
	 */
	protected File convert(FileFormatEnum in, File input, FileFormatEnum out, String outName, String... answers)
			throws Exception {
		File output = new File(tmp.getRoot(), outName);
		File spidFile = (answers.length == 0) ? null : spid(in, out, answers);
		selectFormats(in, out);
		ConverterThread converter = onEdt(() -> {
			gui.setInputfiles(new File[] { input });
			gui.setOutputfiles(new File[] { output });
			gui.setSpidFile(spidFile);
			gui.setActiveFile(0);
			return new ConverterThread(gui);
		});
		converter.execute();
		converter.get(120, TimeUnit.SECONDS);
		return output;
	}

	/** the text of the main window's log panel */
	protected static String logText() throws Exception {
		return onEdt(() -> find(gui.getContentPane(), JTextArea.class).get(0).getText());
	}

	/** waits until the condition holds */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** waits for a visible dialog whose title contains the text */
	protected static JDialog dialog(String title) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) {
					found[0] = (JDialog) w;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** the message of an option pane dialog */
	protected static String message(JDialog dialog) throws Exception {
		return onEdt(() -> String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage()));
	}

	/**
	 * Answers the next dialog with that title, from another thread: fills it on the event thread,
	 * then presses the button with the given text.
	 */
	protected static Thread answer(String title, Consumer<JDialog> fill, String button) {
		Thread thread = new Thread(() -> {
			try {
				JDialog d = dialog(title);
				onEdt(() -> {
					fill.accept(d);
					for (AbstractButton b : find(d, AbstractButton.class)) {
						if (button.equals(b.getText())) {
							b.doClick();
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** presses the button with that text later on the event thread, as a modal dialog may follow */
	protected static void click(Container container, String text) {
		for (AbstractButton b : find(container, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** waits for a file chooser dialog, selects the files in it and approves them */
	protected static void choose(File... files) throws Exception {
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JFileChooser.class).isEmpty()) {
					chooser[0] = find((JDialog) w, JFileChooser.class).get(0);
					return true;
				}
			}
			return false;
		});
		onEdt(() -> {
			if (chooser[0].isMultiSelectionEnabled()) {
				chooser[0].setSelectedFiles(files);
			}
			chooser[0].setSelectedFile(files[0]);
			chooser[0].approveSelection();
			return null;
		});
	}

	/** the components of that type below the container, in tree order */
	protected static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
