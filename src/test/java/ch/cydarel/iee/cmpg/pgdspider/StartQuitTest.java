/*
 * Runs the program in separate Java processes, so that quitting, which ends the process, and its
 * exit status can be checked without ending the test JVM. Child.main starts the program, sizes the
 * main window to 1000 by 700 on the event thread, then quits as its one argument says: "close"
 * sends a window-closing event, and any other text clicks the button with that text. run starts a
 * command in the temporary folder and returns its exit status. Each quitting test then reads the
 * spider.conf.xml that the quit wrote and looks for the width 1000.
 */
package ch.cydarel.iee.cmpg.pgdspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program in a process of its own, as a user does, and quits it.
 */
public class StartQuitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts the program, resizes the window, then quits by the Exit button or by closing it. */
	public static class Child {
		public static void main(String[] args) throws Exception {
			PGDSpider.main(new String[0]);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof PGDSpiderGUI) {
						PGDSpiderGUI gui = (PGDSpiderGUI) w;
						gui.setSize(1000, 700);
						if (args[0].equals("close")) {
							gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
						}
						for (AbstractButton b : GuiTestSupport.find(gui.getContentPane(), AbstractButton.class)) {
							if (args[0].equals(b.getText())) {
								b.doClick();
							}
						}
					}
				}
			});
			// Reached only if the program has not ended the process within 20 seconds; status 3
			// then tells that case apart from the expected 0.
			Thread.sleep(20000);
			System.exit(3);
		}
	}

	private int run(String... args) throws Exception {
		// The child's output goes to the test's own output, and its working directory is the
		// temporary folder.
		Process process = new ProcessBuilder(args).directory(tmp.getRoot()).inheritIO().start();
		// Fails unless the child ends within 60 seconds, which leaves room for the child's own
		// 20-second fallback.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	/**
	 * The same Java runtime the tests run on.
	 */
	private String java() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	@Test
	public void quitSavesTheWindowSizeAndEnds() throws Exception {
		String cp = System.getProperty("java.class.path");
		File config = new File(tmp.getRoot(), "spider.conf.xml");
		// Each way of quitting gets a fresh copy of the default settings in the working directory.
		// The copy is deleted at the end of each round because Files.copy refuses a target that
		// already exists.
		for (String how : new String[] { "Exit", "close" }) {
			Files.copy(getClass().getResourceAsStream("/ch/cydarel/iee/cmpg/pgdspider/resource/config/spider.conf.xml"),
					config.toPath());
			assertEquals(0, run(java(), "-cp", cp, Child.class.getName(), how));
			String saved = new String(Files.readAllBytes(config.toPath()), "UTF-8");
			assertTrue(saved, saved.contains("<entry key=\"WindowWidth\">1000</entry>"));
			config.delete();
		}
	}

	@Test
	public void failedStartEndsWithStatusOne() throws Exception {
		// no display: the window cannot be built
		assertEquals(1, run(java(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				PGDSpider.class.getName()));
	}

	/** without one in the working directory, the settings are kept next to the program, also in a folder with a space */
	@Test
	public void quitSavesNextToTheProgramInAFolderWithASpace() throws Exception {
		// The classes are copied into a folder named "PGD Spider", so the class path contains a
		// space. Files.walk lists each folder before its contents, so every folder exists before
		// its files are copied.
		Path classes = Paths.get(PGDSpider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = tmp.newFolder("PGD Spider").toPath().resolve("classes");
		for (Path p : (Iterable<Path>) Files.walk(classes)::iterator) {
			Files.copy(p, copy.resolve(classes.relativize(p).toString()));
		}
		// The child loads its classes from the copy, and its working directory holds no settings
		// file, so the quit writes next to the copied classes folder.
		String cp = System.getProperty("java.class.path").replace(classes.toString(), copy.toString());
		assertEquals(0, run(java(), "-cp", cp, Child.class.getName(), "Exit"));
		String saved = new String(Files.readAllBytes(copy.resolveSibling("spider.conf.xml")), "UTF-8");
		assertTrue(saved, saved.contains("<entry key=\"WindowWidth\">1000</entry>"));
	}
}
