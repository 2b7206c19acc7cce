/*
 * Drives the single main window that GuiTestSupport starts through the jobs a user does: picking
 * files with choosers, converting, loading and dropping a SPID file, the options window, help and
 * about. Widgets are found by type in tree order, so indexes stand for layout positions: text
 * field 0 is the input, 1 the output and 2 the SPID file. Buttons that may open a modal window are
 * clicked later on the event thread, dialogs are answered from other threads, and waitFor polls
 * for the outcome. The window and the settings outlive each test, so the options test puts the
 * settings back in a finally block.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;
import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The main window's jobs, run as a user runs them.
 */
public class MainWindowTest extends GuiTestSupport {

	/**
	 * Answers every STRUCTURE parser question for a diploid input with one row per individual, but
	 * gives no GENEPOP writer answer, so a conversion with only these lines asks that question in
	 * a dialog.
	 */
	static final String[] STRUCTURE_DIPLOID = { "STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_ONE_ROW",
			"STRUCTURE_PARSER_PHASE_ROW_QUESTION=1", "STRUCTURE_PARSER_MISSING_CODE_QUESTION=-9",
			"STRUCTURE_PARSER_DATA_TYPE_QUESTION=MICROSAT", "STRUCTURE_PARSER_MICROSAT_CODING_QUESTION=LENGTH",
			"STRUCTURE_PARSER_LOCI_NAMES_QUESTION=0", "STRUCTURE_PARSER_IND_NAMES_QUESTION=0",
			"STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=0", "STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=NONE" };

	@Test
	public void startShowsMenusFormatListsAndPanels() throws Exception {
		List<String> menus = onEdt(() -> {
			List<String> names = new ArrayList<String>();
			JMenuBar bar = gui.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				names.add(bar.getMenu(i).getText());
			}
			return names;
		});
		assertEquals("[File, Convert, Configuration]", menus.toString());
		List<JComboBox> lists = find(gui.getContentPane(), JComboBox.class);
		// The input list offers 19 formats and the output list 16, so adding or removing a format
		// changes these counts.
		assertEquals(19, lists.get(0).getItemCount());
		assertEquals(16, lists.get(1).getItemCount());
		assertEquals(3, find(gui.getContentPane(), JTextField.class).size());
		assertEquals(1, find(gui.getContentPane(), JTextArea.class).size());
		assertEquals(1, find(gui.getContentPane(), JProgressBar.class).size());
	}

	@Test
	public void choosersSetTheFilesAndViewersShowThem() throws Exception {
		File a = write("a.str", "ind1 1 120 124\n");
		File b = write("b.str", "ind2 1 128 128\n");
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP);
		click(gui.getContentPane(), "Select input file...");
		choose(a, b);
		// Two chosen inputs show in the input field as their absolute paths joined by a comma.
		waitFor(() -> field(0).equals(a.getAbsolutePath() + "," + b.getAbsolutePath()));
		click(gui.getContentPane(), "View input file");
		assertTrue(viewerText("a.str").contains("ind1 1 120 124"));

		click(gui.getContentPane(), "Select output file...");
		choose(new File(tmp.getRoot(), "result"));
		// The chooser was given "result" without an extension; the field shows result.gen, with
		// the output format's extension added.
		waitFor(() -> field(1).equals(new File(tmp.getRoot(), "result.gen").getAbsolutePath()));
	}

	@Test
	public void convertAsksWhatTheSpidFileLeavesOpenAndLogsTheEnd() throws Exception {
		File out = new File(tmp.getRoot(), "out.gen");
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP);
		File spid = spid(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP, STRUCTURE_DIPLOID);
		onEdt(() -> {
			gui.setInputfiles(new File[] { resource("input/structure.str") });
			gui.setOutputfiles(new File[] { out });
			gui.setSpidFile(spid);
			return null;
		});
		// Started before Convert, so it is already polling when the GENEPOP question dialog opens;
		// it selects the list's first entry and presses OK.
		Thread answered = answer("GENEPOP question",
				d -> find(d, JComboBox.class).get(0).setSelectedIndex(0), "OK");
		click(gui.getContentPane(), "Convert");
		// Waits at most 30 seconds for the answering thread, then goes on to wait for the log.
		answered.join(30000);
		waitFor(() -> logContains("Conversion completed."));
		// Each locus is written as two three-digit allele codes run together; if the check fails,
		// the message shows the whole output.
		assertTrue(read(out), read(out).contains("ind1 , 120000 200204"));
		assertTrue(read(out).contains("ind3 , 120120 208200"));
		JProgressBar progress = find(gui.getContentPane(), JProgressBar.class).get(0);
		// A finished conversion leaves the progress bar at its maximum.
		assertEquals(progress.getMaximum(), progress.getValue());
		click(gui.getContentPane(), "View output file");
		assertTrue(viewerText("out.gen").contains("ind2 , 124128 204204"));
	}

	@Test
	public void convertRunsSeveralInputsOneAfterAnother() throws Exception {
		File a = write("a.str", "loc1\nind1 1 120 124\n");
		File b = write("b.str", "loc1\nind2 1 128 128\n");
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP);
		// Adds the GENEPOP answer, so no question dialog stops this batch.
		File spid = spid(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP,
				MainWindowTest.concat(STRUCTURE_DIPLOID, "GENEPOP_WRITER_DATA_TYPE_QUESTION=MICROSAT"));
		onEdt(() -> {
			gui.setInputfiles(new File[] { a, b });
			gui.setOutputfiles(new File[] { new File(tmp.getRoot(), "all.gen") });
			gui.setSpidFile(spid);
			return null;
		});
		click(gui.getContentPane(), "Convert");
		File outB = new File(tmp.getRoot(), "all_b.gen");
		// One output name for two inputs gives one file per input, named all_a.gen and all_b.gen
		// from each input's base name; the wait also needs the active file index back at 0.
		waitFor(() -> outB.length() > 0 && gui.getActiveFile() == 0);
		// For example, the input row "ind1 1 120 124" becomes "ind1 , 120124".
		assertTrue(read(new File(tmp.getRoot(), "all_a.gen")).contains("ind1 , 120124"));
		assertTrue(read(outB).contains("ind2 , 128128"));

		// a second batch derives its names from the chosen name again, leaving the first batch's
		File c = write("c.str", "loc1\nind3 1 132 132\n");
		File d = write("d.str", "loc1\nind4 1 136 136\n");
		onEdt(() -> {
			gui.setInputfiles(new File[] { c, d });
			return null;
		});
		click(gui.getContentPane(), "Convert");
		File outD = new File(tmp.getRoot(), "all_d.gen");
		// The chosen name is still all.gen, so the new files are all_c.gen and all_d.gen.
		waitFor(() -> outD.length() > 0 && gui.getActiveFile() == 0);
		assertTrue(read(new File(tmp.getRoot(), "all_c.gen")).contains("ind3 , 132132"));
		assertTrue(read(outB).contains("ind2 , 128128"));
	}

	@Test
	public void inputThatDoesNotParseShowsTheParseError() throws Exception {
		File bad = write("bad.xml", "<pgd><population");
		convert(FileFormatEnum.PGD, bad, FileFormatEnum.GENEPOP, "bad.gen",
				"GENEPOP_WRITER_DATA_TYPE_QUESTION=MICROSAT");
		// dialog waits up to 30 seconds for the dialog titled Parse Error, and the check reads its
		// option pane's message.
		assertEquals("Input is not well-formed!", message(dialog("Parse Error")));
	}

	@Test
	public void spidFileIsLoadedAndDropped() throws Exception {
		File spid = spid(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP, STRUCTURE_DIPLOID);
		click(gui.getContentPane(), "Select SPID file...");
		choose(spid);
		waitFor(() -> field(2).equals(spid.getAbsolutePath()));
		// Loading through the chooser reads the file's KEY=value lines into the handler.
		assertEquals("DIPLOID_ONE_ROW", gui.getSpidFileHandler().getProperty("STRUCTURE_PARSER_PLOIDY_QUESTION"));
		click(gui.getContentPane(), "Drop SPID file");
		// Dropping puts the field back to its placeholder text and clears both the file and its
		// values.
		waitFor(() -> field(2).equals("Select a file..."));
		assertNull(gui.getSpidFileHandler().getSpidFile());
		assertNull(gui.getSpidFileHandler().getProperty("STRUCTURE_PARSER_PLOIDY_QUESTION"));
	}

	@Test
	public void optionsApplySavesTheConfigAndCancelDiscards() throws Exception {
		PGDSpiderConfig config = PGDSpiderConfig.getInstance();
		String samtools = config.getPathSamtools();
		String bcftools = config.getPathBcftools();
		File tool = write("mysamtools", "");
		File bcf = write("mybcftools", "");
		// Apply writes the settings next to the folder the config class was loaded from; the
		// finally block deletes that file.
		File saved = new File(new File(PGDSpiderConfig.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()).getParentFile(), "spider.conf.xml");
		try {
			Frame options = openOptions();
			// centred with its size: all of it on the screen
			assertTrue(options.getGraphicsConfiguration().getBounds().contains(options.getBounds()));
			onEdt(() -> {
				// The first check box is the one behind isResizable, as the later assertions show.
				find(options, JCheckBox.class).get(0).setSelected(true);
				return null;
			});
			for (File chosen : new File[] { tool, bcf }) {
				// Each path field shares a panel with its own chooser button, so the click
				// searches only the field's parent: field 0 holds samtools, field 1 bcftools.
				click(find(options, JTextField.class).get(chosen == tool ? 0 : 1).getParent(), "Select a file...");
				choose(chosen);
				waitFor(() -> find(options, JTextField.class).get(chosen == tool ? 0 : 1).getText()
						.equals(chosen.getAbsolutePath()));
			}
			onEdt(() -> {
				// a long log makes the packed window tall
				find(gui.getContentPane(), JTextArea.class).get(0).setText("");
				// Makes the window larger than its packed size, so the shrink after Reset window
				// size can be seen.
				gui.setSize(1500, 1000);
				return null;
			});
			click(options, "Reset window size");
			click(options, "Apply");
			// The wait ends once the options window is hidden and the main window is enabled
			// again.
			waitFor(() -> !options.isVisible() && gui.isEnabled());
			assertTrue(gui.isResizable());
			assertEquals(tool.getAbsolutePath(), config.getPathSamtools());
			assertEquals(bcf.getAbsolutePath(), config.getPathBcftools());
			assertTrue(read(saved).contains(tool.getAbsolutePath()));
			assertTrue(gui.getSize().width < 1500 && gui.getSize().height < 1000);

			Frame again = openOptions();
			onEdt(() -> {
				find(again, JCheckBox.class).get(0).setSelected(false);
				return null;
			});
			click(again, "Cancel");
			waitFor(() -> !again.isVisible() && gui.isEnabled());
			// Cancel after unticking leaves the flag that Apply set.
			assertTrue(config.isWindowResizable());
		} finally {
			// The config singleton and the shared window remain for later tests, so the tool
			// paths, the resizable flag and the saved file are put back.
			config.setPathSamtools(samtools);
			config.setPathBcftools(bcftools);
			config.setWindowResizable(false);
			saved.delete();
		}
	}

	@Test
	public void helpAndAboutOpenFromTheMenu() throws Exception {
		// Clicked later on the event thread because the item opens another window; the help
		// viewer's title contains "english".
		SwingUtilities.invokeLater(() -> menuItem("Help").doClick());
		assertTrue(viewerText("english").contains("SPID"));
		SwingUtilities.invokeLater(() -> menuItem("About PGDSpider").doClick());
		assertTrue(message(dialog("Info")).contains("PGDSpider 3.0.0.0"));
	}

	private Frame openOptions() throws Exception {
		SwingUtilities.invokeLater(() -> menuItem("Options").doClick());
		Frame[] found = new Frame[1];
		// The assignment inside the condition keeps the frame that was found.
		waitFor(() -> (found[0] = frame("Options")) != null);
		return found[0];
	}

	private static JMenuItem menuItem(String text) {
		JMenuBar bar = gui.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu menu = bar.getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				// getItem gives null for entries that are not menu items, such as separators.
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
					return menu.getItem(j);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** a showing frame whose title begins with the text */
	private static Frame frame(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Frame && w.isShowing() && ((Frame) w).getTitle().startsWith(title)) {
				return (Frame) w;
			}
		}
		return null;
	}

	/** waits for the file viewer with that title, returns its text and closes it */
	private static String viewerText(String title) throws Exception {
		// Waits for the text too, as the viewer may show before its text is filled; the frame is
		// looked up again on each poll.
		waitFor(() -> frame(title) != null && !find(frame(title), JTextArea.class).get(0).getText().isEmpty());
		Frame viewer = frame(title);
		String text = onEdt(() -> find(viewer, JTextArea.class).get(0).getText());
		onEdt(() -> {
			viewer.dispose();
			return null;
		});
		return text;
	}

	private static String field(int index) {
		return find(gui.getContentPane(), JTextField.class).get(index).getText();
	}

	/**
	 * Any failure reading the log counts as "not yet", so waitFor keeps polling.
	 */
	private static boolean logContains(String text) {
		try {
			return logText().contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Copies a and then b into a new array; for example, 9 strings and 1 string give 10.
	 */
	static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
