/*
 * Tests the SPID editor, a modal dialog opened by the main window's Create/Edit SPID button, or by
 * Convert when no SPID file is set. Presses that open a modal window run later on the event thread
 * while the test thread waits for the window. The Save as chooser is answered by a background
 * thread started before the press. tabs reads each tab's question tree into lines of indent,
 * question id and widget kind. fill and shown start editing a question's row and set or read its
 * widget, turning SPID values into widget states and back.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.cydarel.iee.cmpg.pgdspider.GuiTestSupport;
import ch.cydarel.iee.cmpg.pgdspider.gui.fileviewer.FileViewer;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree.QuestionNode;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree.QuestionTreeComponent;
import ch.cydarel.iee.cmpg.pgdspider.gui.tasks.ConverterThread;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.CellRendererPane;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The SPID editor, opened from the main window as a user opens it: its question tree, its format
 * lists, Save, Save & apply, Apply and Cancel.
 */
public class SpidEditorTest extends GuiTestSupport {

	/**
	 * Part of the editor's title; dialog matches any title that contains it.
	 */
	private static final String TITLE = "PGDSpider SPID Editor";

	/** answers for spideditor/two_pops.str (diploid on one row, names and PopData present) */
	private static final String[] ANSWERS = { "STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_ONE_ROW",
			"STRUCTURE_PARSER_PHASE_ROW_QUESTION=1", "STRUCTURE_PARSER_MISSING_CODE_QUESTION=-9",
			"STRUCTURE_PARSER_DATA_TYPE_QUESTION=MICROSAT", "STRUCTURE_PARSER_MICROSAT_CODING_QUESTION=LENGTH",
			"STRUCTURE_PARSER_LOCI_NAMES_QUESTION=0", "STRUCTURE_PARSER_IND_NAMES_QUESTION=0",
			"STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=0", "STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=NONE",
			"GENEPOP_WRITER_DATA_TYPE_QUESTION=MICROSAT" };

	/** GENEPOP written from spideditor/two_pops.str; missing alleles are 000 */
	private static final String GENEPOP_DATA = "Pop\nind1 , 120000 200204\nind2 , 124128 204204\nPop\nind3 , 120120 000000\n";

	@Test
	public void showsQuestionsAsTreeParentsBeforeChildrenInSortOrder() throws Exception {
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.PHYLIP);
		JDialog editor = openEditor();

		Map<String, List<String>> tabs = tabs(editor);
		// Parser questions come first, then writer questions, each tab named after its format.
		assertEquals(Arrays.asList("STRUCTURE - Parser questions", "PHYLIP - Writer questions"),
				new ArrayList<String>(tabs.keySet()));
		// Two spaces per level: MICROSAT_CODING sits under DATA_TYPE and NUMBER_LOCI under
		// LOCI_NAMES, each right after its parent and before the next top-level question.
		assertEquals(Arrays.asList("STRUCTURE_PARSER_PLOIDY_QUESTION select",
				"STRUCTURE_PARSER_PHASE_ROW_QUESTION yes/no", "STRUCTURE_PARSER_MISSING_CODE_QUESTION text",
				"STRUCTURE_PARSER_DATA_TYPE_QUESTION datatype",
				"  STRUCTURE_PARSER_MICROSAT_CODING_QUESTION select",
				"STRUCTURE_PARSER_LOCI_NAMES_QUESTION yes/no", "  STRUCTURE_PARSER_NUMBER_LOCI_QUESTION text",
				"STRUCTURE_PARSER_IND_NAMES_QUESTION yes/no", "STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION yes/no",
				"STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION select"), tabs.get("STRUCTURE - Parser questions"));
		// Three levels here: PARTITION_FILE sits under RELAXED, which sits under DATA_KIND.
		assertEquals(Arrays.asList("PHYLIP_WRITER_DATA_KIND_QUESTION select",
				"  PHYLIP_WRITER_RELAXED_QUESTION yes/no", "    PHYLIP_WRITER_PARTITION_FILE_QUESTION file",
				"PHYLIP_WRITER_DATA_TYPE_QUESTION datatype", "PHYLIP_WRITER_CONCATENATE_QUESTION text",
				"PHYLIP_WRITER_SNP_CODE_QUESTION text"), tabs.get("PHYLIP - Writer questions"));
	}

	@Test
	public void changingTheFormatsRebuildsTheQuestionTabs() throws Exception {
		File loaded = spid(FileFormatEnum.STRUCTURE, FileFormatEnum.PHYLIP, "STRUCTURE_PARSER_MISSING_CODE_QUESTION=-9");
		// Kept so the test can show later that Save leaves the loaded file unchanged.
		String loadedText = read(loaded);
		onEdt(() -> {
			gui.setSpidFile(loaded);
			return null;
		});
		JDialog editor = openEditor();
		onEdt(() -> {
			// The editor's own format lists, found in its content pane rather than in the main
			// window.
			List<JComboBox> lists = find(editor.getContentPane(), JComboBox.class);
			lists.get(0).setSelectedItem(FileFormatEnum.HGDP);
			lists.get(1).setSelectedItem(FileFormatEnum.GENEPOP);
			// Pressed directly because this already runs on the event thread; Apply with new
			// formats rebuilds the tabs while the editor stays open, as the reads below show.
			press(editor, "Apply");
			return null;
		});

		Map<String, List<String>> tabs = tabs(editor);
		assertEquals(Arrays.asList("HGDP_PARSER_MAP_FILE_QUESTION file", "HGDP_PARSER_POP_FILE_QUESTION file"),
				tabs.get("HGDP - Parser questions"));
		assertEquals(Arrays.asList("GENEPOP_WRITER_DATA_TYPE_QUESTION datatype",
				"GENEPOP_WRITER_SNP_CODE_QUESTION text"), tabs.get("GENEPOP - Writer questions"));
		// Only the two new tabs remain; the STRUCTURE and PHYLIP tabs are gone.
		assertEquals(2, tabs.size());
		// the new tabs are laid out in the window, not left at size 0
		assertTrue(onEdt(() -> {
			JTabbedPane pane = find(editor.getContentPane(), JTabbedPane.class).get(0);
			return pane.isShowing() && pane.getHeight() > 100;
		}));

		// the loaded file is for the old formats: Save asks for a new file and leaves it as it was
		chooseSaveFile(new File(tmp.getRoot(), "changed.spid"), true);
		// Queued on the event thread, so the test thread is free to wait for the editor to close.
		SwingUtilities.invokeLater(() -> press(editor, "Save"));
		waitFor(() -> !editor.isShowing());
		// The new file carries the new parser format, while the loaded file's text is the same as
		// before.
		assertEquals("HGDP", load(new File(tmp.getRoot(), "changed.spid")).getProperty("PARSER_FORMAT"));
		assertEquals(loadedText, read(loaded));
	}

	@Test
	public void saveWritesSpidFileWithExtensionThatAConversionUses() throws Exception {
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP);
		JDialog editor = openEditor();
		fill(editor, ANSWERS);
		// Given without an extension; the file is expected as mine.spid.
		chooseSaveFile(new File(tmp.getRoot(), "mine"), true);
		SwingUtilities.invokeLater(() -> press(editor, "Save"));
		waitFor(() -> !editor.isShowing());

		File saved = new File(tmp.getRoot(), "mine.spid");
		Properties spid = load(saved);
		assertEquals("STRUCTURE", spid.getProperty("PARSER_FORMAT"));
		assertEquals("GENEPOP", spid.getProperty("WRITER_FORMAT"));
		for (String answer : ANSWERS) {
			// The values hold no "=", so the split gives the key and the value.
			String[] kv = answer.split("=");
			// The key is the failure message.
			assertEquals(kv[0], kv[1], spid.getProperty(kv[0]));
		}
		// Save alone leaves the main window without a SPID file
		assertNull(gui.getSpidFileHandler().getSpidFile());

		onEdt(() -> {
			gui.setSpidFile(saved);
			return null;
		});
		// Converts with the saved file loaded, as a user does after Save.
		String out = read(convertWithLoadedSpid(resource("spideditor/two_pops.str"), "out.gen"));
		// Carriage returns are dropped so the check holds for either line ending; the output ends
		// with the loci names and then the populations.
		assertTrue(out, out.replace("\r", "").endsWith("locA\nlocB\n" + GENEPOP_DATA));
	}

	@Test
	public void cancelInTheSaveChooserLeavesTheSelectedFileAndHelpIsUsable() throws Exception {
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP);
		JDialog editor = openEditor();
		// Info > Help: the help viewer scrolls with the mouse wheel although the editor is modal
		SwingUtilities.invokeLater(() -> editor.getJMenuBar().getMenu(1).getItem(0).doClick());
		waitFor(() -> viewer() != null);
		Frame viewer = viewer();
		JScrollPane help = find(viewer, JScrollPane.class).get(0);
		// Robot moves the real mouse over the help text and turns the wheel, repeating until the
		// scroll bar has moved off 0, as the viewer may not yet be placed or able to take the
		// event.
		Robot robot = new Robot();
		waitFor(() -> {
			Point p = help.getLocationOnScreen();
			robot.mouseMove(p.x + help.getWidth() / 2, p.y + help.getHeight() / 2);
			robot.mouseWheel(3);
			return help.getVerticalScrollBar().getValue() > 0;
		});
		onEdt(() -> {
			viewer.dispose();
			return null;
		});

		// A file that already exists with known text, to check that a cancelled save leaves it
		// untouched.
		File existing = write("existing.spid", "kept\n");
		chooseSaveFile(existing, false);
		SwingUtilities.invokeLater(() -> press(editor, "Save"));
		waitFor(() -> !editor.isShowing());
		// Deletes STRUCTURE_to_GENEPOP.spid from the working directory, if there is one, so none
		// remains after the test.
		new File("STRUCTURE_to_GENEPOP.spid").delete();
		assertEquals("kept\n", read(existing));
	}

	@Test
	public void saveAndApplyLoadsTheFileIntoTheMainWindow() throws Exception {
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP);
		JDialog editor = openEditor();
		fill(editor, ANSWERS);
		File file = new File(tmp.getRoot(), "applied.spid");
		chooseSaveFile(file, true);
		SwingUtilities.invokeLater(() -> press(editor, "Save & apply"));
		waitFor(() -> !editor.isShowing());

		// After Save & apply, the main window's handler holds the saved file, its parser format
		// and its answers.
		assertEquals(file, gui.getSpidFileHandler().getSpidFile());
		assertEquals(FileFormatEnum.STRUCTURE, gui.getSpidFileHandler().getParserFormat());
		assertEquals("LENGTH", gui.getSpidFileHandler().getProperty("STRUCTURE_PARSER_MICROSAT_CODING_QUESTION"));
		assertEquals("MICROSAT", gui.getSpidFileHandler().getProperty("GENEPOP_WRITER_DATA_TYPE_QUESTION"));
	}

	@Test
	public void loadedSpidFileAnswersShowInTheWidgets() throws Exception {
		// All values but IND_NAMES differ from ANSWERS.
		String[] answers = { "STRUCTURE_PARSER_PLOIDY_QUESTION=DIPLOID_TWO_ROWS",
				"STRUCTURE_PARSER_PHASE_ROW_QUESTION=0", "STRUCTURE_PARSER_MISSING_CODE_QUESTION=-999",
				"STRUCTURE_PARSER_DATA_TYPE_QUESTION=SNP", "STRUCTURE_PARSER_MICROSAT_CODING_QUESTION=REPEATS",
				"STRUCTURE_PARSER_LOCI_NAMES_QUESTION=1", "STRUCTURE_PARSER_NUMBER_LOCI_QUESTION=2",
				"STRUCTURE_PARSER_IND_NAMES_QUESTION=0", "STRUCTURE_PARSER_POP_DATA_PRESENT_QUESTION=1",
				"STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION=BOTH", "GENEPOP_WRITER_DATA_TYPE_QUESTION=SNP",
				"GENEPOP_WRITER_SNP_CODE_QUESTION=1,2,3,4" };
		File spid = spid(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP, answers);
		// the main window's formats differ: the file's formats are taken
		selectFormats(FileFormatEnum.FASTA, FileFormatEnum.PHYLIP);
		onEdt(() -> {
			gui.setSpidFile(spid);
			return null;
		});
		JDialog editor = openEditor();

		assertEquals(Arrays.asList("STRUCTURE - Parser questions", "GENEPOP - Writer questions"),
				new ArrayList<String>(tabs(editor).keySet()));
		for (String answer : answers) {
			String[] kv = answer.split("=");
			// shown runs on the event thread because it starts editing a tree row.
			assertEquals(kv[0], kv[1], onEdt(() -> shown(editor, kv[0])));
		}

		// Save writes the edited answers back into the loaded file, without asking for a name
		fill(editor, "STRUCTURE_PARSER_MISSING_CODE_QUESTION=-1");
		SwingUtilities.invokeLater(() -> press(editor, "Save"));
		waitFor(() -> !editor.isShowing());
		// The edited answer is saved, and an answer left alone keeps its loaded value.
		Properties saved = load(spid);
		assertEquals("-1", saved.getProperty("STRUCTURE_PARSER_MISSING_CODE_QUESTION"));
		assertEquals("BOTH", saved.getProperty("STRUCTURE_PARSER_ADDITIONAL_ROW_QUESTION"));
	}

	@Test
	public void convertWithoutSpidFileAsksInTheEditorOnTheFly() throws Exception {
		selectFormats(FileFormatEnum.STRUCTURE, FileFormatEnum.GENEPOP);
		File input = resource("spideditor/two_pops.str");
		File out = new File(tmp.getRoot(), "fly.gen");

		// Apply: the answers reach the conversion, no SPID file is written or loaded
		int done = completed();
		JDialog editor = convertByButton(input, out);
		// The editor opened by Convert has no list showing a format.
		assertTrue(onEdt(() -> find(editor.getContentPane(), JComboBox.class).stream()
				.noneMatch(c -> c.getSelectedItem() instanceof FileFormatEnum)));
		fill(editor, ANSWERS);
		SwingUtilities.invokeLater(() -> press(editor, "Apply"));
		waitFor(() -> !editor.isShowing());
		waitFor(() -> completed() > done);
		assertTrue(read(out).replace("\r", "").endsWith("locA\nlocB\n" + GENEPOP_DATA));
		assertNull(gui.getSpidFileHandler().getSpidFile());
		// Apply leaves no SPID file loaded and writes none into the temporary folder.
		assertEquals(0, tmp.getRoot().listFiles((dir, name) -> name.endsWith(".spid")).length);

		// Cancel ends the editor; the conversion goes on with the answers applied before
		File out2 = new File(tmp.getRoot(), "fly2.gen");
		JDialog again = convertByButton(input, out2);
		SwingUtilities.invokeLater(() -> press(again, "Cancel"));
		waitFor(() -> !again.isShowing());
		// A second completion beyond the count taken before the first run.
		waitFor(() -> completed() > done + 1);
		assertEquals(read(out), read(out2));
	}

	// --- helpers

	/** clicks the main window's Create/Edit SPID button and returns the editor */
	private static JDialog openEditor() throws Exception {
		// Queued so the test thread stays free while the modal editor is open.
		SwingUtilities.invokeLater(() -> press(gui, "Create/Edit SPID file..."));
		JDialog editor = dialog(TITLE);
		// The dialog can show before its question tree is added; errors from onEdt count as "not
		// yet".
		waitFor(() -> {
			try {
				return onEdt(() -> !find(editor, QuestionTreeComponent.class).isEmpty());
			} catch (Exception e) {
				return false;
			}
		});
		return editor;
	}

	/** sets the files and clicks the main window's Convert button; returns the editor it opens */
	private static JDialog convertByButton(File input, File output) throws Exception {
		onEdt(() -> {
			gui.setInputfiles(new File[] { input });
			gui.setOutputfiles(new File[] { output });
			return null;
		});
		SwingUtilities.invokeLater(() -> press(gui, "Convert"));
		return dialog(TITLE);
	}

	/** how many conversions the log reports completed */
	private static int completed() {
		try {
			// A limit of -1 keeps trailing empty parts, so the number of parts minus one equals
			// the count even when the log ends with the phrase: two matches give three parts,
			// hence 2.
			return logText().split("Conversion completed", -1).length - 1;
		} catch (Exception e) {
			// Gives -1 when the log cannot be read.
			return -1;
		}
	}

	/** the showing help viewer */
	private static Frame viewer() {
		for (Window w : Window.getWindows()) {
			if (w instanceof FileViewer && w.isShowing()) {
				return (Frame) w;
			}
		}
		return null;
	}

	/** clicks the button with that text */
	private static void press(Container window, String text) {
		// Only JButtons are searched, and the click happens at once on the calling thread, unlike
		// GuiTestSupport.click; callers run press on the event thread.
		for (JButton b : find(window, JButton.class)) {
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** selects that file in the next save dialog and approves or cancels it, from another thread */
	private static void chooseSaveFile(File file, boolean approve) {
		// A background thread, because the test thread must go on to press Save, which opens the
		// chooser; it is a daemon so it does not keep the JVM running.
		Thread thread = new Thread(() -> {
			try {
				JDialog d = dialog("Save as");
				onEdt(() -> {
					JFileChooser chooser = find(d, JFileChooser.class).get(0);
					chooser.setSelectedFile(file);
					if (approve) {
						chooser.approveSelection();
					} else {
						chooser.cancelSelection();
					}
					return null;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** converts with the SPID file loaded in the main window */
	private File convertWithLoadedSpid(File input, String outName) throws Exception {
		File output = new File(tmp.getRoot(), outName);
		// Unlike GuiTestSupport.convert, this keeps whatever SPID file the main window has; the
		// active file is set to 0 before the converter is made.
		ConverterThread converter = onEdt(() -> {
			gui.setInputfiles(new File[] { input });
			gui.setOutputfiles(new File[] { output });
			gui.setActiveFile(0);
			return new ConverterThread(gui);
		});
		converter.execute();
		// Blocks until the conversion ends, and fails with a timeout after 120 seconds.
		converter.get(120, TimeUnit.SECONDS);
		return output;
	}

	private static Properties load(File file) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			// Properties.load undoes the doubled backslashes that spid writes.
			p.load(in);
		}
		return p;
	}

	/** the question trees by tab title: one line per row, indented by depth, id and widget kind */
	private static Map<String, List<String>> tabs(JDialog editor) throws Exception {
		return onEdt(() -> {
			Map<String, List<String>> tabs = new LinkedHashMap<String, List<String>>();
			JTabbedPane pane = find(editor.getContentPane(), JTabbedPane.class).get(0);
			for (int i = 0; i < pane.getTabCount(); i++) {
				QuestionTreeComponent tree = tree(pane, i);
				List<String> rows = new ArrayList<String>();
				for (int r = 0; r < tree.getRowCount(); r++) {
					TreePath path = tree.getPathForRow(r);
					QuestionNode node = (QuestionNode) path.getLastPathComponent();
					// Two spaces per level below the top: a top-level question's path holds the
					// root and the node, 2 entries, giving 0 spaces; its child's path has 3
					// entries, giving 2 spaces.
					String indent = new String(new char[2 * (path.getPathCount() - 2)]).replace('\0', ' ');
					// The kind comes from the component the renderer draws for that row, not from
					// the editing component.
					rows.add(indent + node.getQuestion().getId() + " " + kind(widget(tree, r)));
				}
				tabs.put(pane.getTitleAt(i), rows);
			}
			return tabs;
		});
	}

	private static QuestionTreeComponent tree(JTabbedPane pane, int tab) {
		// Each tab holds a scroll pane whose view is the tree.
		return (QuestionTreeComponent) ((JScrollPane) pane.getComponentAt(tab)).getViewport().getView();
	}

	/** the widget the tree draws in that row */
	private static Component widget(QuestionTreeComponent tree, int row) {
		// The arguments ask for the row as not selected, expanded, a leaf and not focused.
		return tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(row).getLastPathComponent(),
				false, true, true, row, false);
	}

	private static String kind(Component widget) {
		Container c = (Container) widget;
		if (!find(c, JComboBox.class).isEmpty()) {
			// A list whose first entry is a data type item marks a data type question; any other
			// list marks a select question.
			return find(c, JComboBox.class).get(0).getItemAt(0) instanceof SelectDataTypeItem ? "datatype" : "select";
		}
		if (!find(c, JRadioButton.class).isEmpty()) {
			return "yes/no";
		}
		// With no list and no radio buttons, a button marks a file question, and no button a text
		// question.
		return find(c, JButton.class).isEmpty() ? "text" : "file";
	}

	/**
	 * Starts editing the row of the question, as a click into it does, and returns the editing
	 * widget.
	 */
	private static Container edit(JDialog editor, String id) {
		JTabbedPane pane = find(editor.getContentPane(), JTabbedPane.class).get(0);
		for (int i = 0; i < pane.getTabCount(); i++) {
			QuestionTreeComponent tree = tree(pane, i);
			for (int r = 0; r < tree.getRowCount(); r++) {
				TreePath path = tree.getPathForRow(r);
				if (((QuestionNode) path.getLastPathComponent()).getQuestion().getId().equals(id)) {
					// Shows the tab first, then starts editing, which adds the editing component
					// to the tree.
					pane.setSelectedIndex(i);
					tree.startEditingAtPath(path);
					// The tree's children other than its renderer pane are taken as the editing
					// component.
					for (Component c : tree.getComponents()) {
						if (!(c instanceof CellRendererPane)) {
							return (Container) c;
						}
					}
					throw new AssertionError("not editable: " + id);
				}
			}
		}
		throw new AssertionError("no question " + id);
	}

	/** enters the KEY=value answers into the editor's widgets */
	private static void fill(JDialog editor, String... answers) throws Exception {
		onEdt(() -> {
			for (String answer : answers) {
				// A limit of 2 keeps any later "=" inside the value.
				String[] kv = answer.split("=", 2);
				Container widget = edit(editor, kv[0]);
				List<JComboBox> combos = find(widget, JComboBox.class);
				List<JRadioButton> radios = find(widget, JRadioButton.class);
				if (!combos.isEmpty()) {
					JComboBox combo = combos.get(0);
					for (int i = 0; i < combo.getItemCount(); i++) {
						// Matches on each entry's SPID value; a value that no entry has leaves the
						// selection as it was.
						if (kv[1].equals(value(combo.getItemAt(i)))) {
							combo.setSelectedIndex(i);
						}
					}
				} else if (!radios.isEmpty()) {
					// Radio 0 stands for "0" and radio 1 for any other value, the same mapping
					// that shown reads back.
					radios.get("0".equals(kv[1]) ? 0 : 1).doClick();
				} else {
					// Otherwise the first text field gets the value as typed.
					find(widget, JTextField.class).get(0).setText(kv[1]);
				}
			}
			return null;
		});
	}

	/** the answer a widget shows, in SPID file form */
	private static String shown(JDialog editor, String id) {
		Container widget = edit(editor, id);
		if (!find(widget, JComboBox.class).isEmpty()) {
			return value(find(widget, JComboBox.class).get(0).getSelectedItem());
		}
		List<JRadioButton> radios = find(widget, JRadioButton.class);
		if (!radios.isEmpty()) {
			// Empty when neither button is selected.
			return radios.get(0).isSelected() ? "0" : radios.get(1).isSelected() ? "1" : "";
		}
		return find(widget, JTextField.class).get(0).getText();
	}

	private static String value(Object item) {
		// A select entry gives its value, and a data type entry gives its enum constant's name.
		return (item instanceof SelectItem) ? ((SelectItem) item).getValue()
				: ((SelectDataTypeItem) item).getValue().name();
	}
}
