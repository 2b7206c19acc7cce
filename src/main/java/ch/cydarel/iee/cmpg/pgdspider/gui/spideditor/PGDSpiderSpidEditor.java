/*
 * Runs a modal dialog for editing spid answers: it fixes a parser format and a writer format,
 * creates a parser and a writer for them through the factories, and shows each side's questions as
 * an expanded tree in its own tab. The constructor takes the formats from the controller, then
 * from a previously loaded spid file, and in on-the-fly mode it forces them back to the
 * controller's. loadSpidFile decides whether the stored answers are kept in answers, and
 * prepareTab copies those answers onto the questions as it builds each tree. changeFormat replaces
 * the parser or writer and rebuilds the tabs. applySpidFile and the getters hand the edited state
 * to the actions that are given this dialog.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.gui.PGDSpiderGUI;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.ApplySpidFileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.ClosePGDSpiderQuestionWindowAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.fileviewer.FileViewer;
import ch.cydarel.iee.cmpg.pgdspider.gui.question.GUIQuestion;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.actions.ChangeFormatAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.actions.SaveApplySpidFileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree.QuestionNode;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree.QuestionNodeEditor;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree.QuestionNodeRenderer;
import ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree.QuestionTreeComponent;
import ch.cydarel.iee.cmpg.pgdspider.lang.Translator;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.SpiderParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.util.ParserFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandler;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.util.WriterFactory;
import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PGDSpiderSpidEditor extends JDialog
{
	/**
	 * Property keys in a spid file. Their values must equal a format enum's name for that side's
	 * stored answers to count as matching the current selection.
	 */
	private static final String WRITER_FORMAT = "WRITER_FORMAT";

	private static final String PARSER_FORMAT = "PARSER_FORMAT";

	/**
	 * Prototype text for both format combo boxes, so their size is computed from this string and
	 * not from the longest format name.
	 */
	private static final String DROPDOWN_SPACER = "WWWWWWWWWWWWW";

	private static final long serialVersionUID = 1L;

	private final Logger log = LogManager.getLogger(this.getClass().getName());

	private static final String TITLE = "PGDSpider SPID Editor";
	
	/**
	 * Supplies the translator, the initial parser and writer, the spid file handler and yes/no
	 * dialogs, and receives the result in applySpidFile.
	 */
	private final PGDSpiderGUI controller;
	private final Translator t;

	private final SaveApplySpidFileAction saveAndCloseAction;
	private final SaveApplySpidFileAction saveAndApplyAction;
	private final ApplySpidFileAction applyAction;
	private final ClosePGDSpiderQuestionWindowAction closeAction;

	/**
	 * When true, the format selector is hidden, an apply button replaces the save button, and the
	 * controller's formats override those of a loaded spid file.
	 */
	private final boolean onTheFlyMode;

	private JComboBox parserList;
	private JComboBox writerList;
	/**
	 * The formats currently shown. changeFormat compares them by identity with the combo box
	 * selections to detect a change.
	 */
	private FileFormatEnum parserFormat;
	private FileFormatEnum writerFormat;

	/**
	 * Used here only for their question lists, which feed the tabs. Each one is replaced when its
	 * format changes.
	 */
	private SpiderParser parser;
	private SpiderWriter writer;

	private JTabbedPane questionTabs;

	/**
	 * The spid file this edit started from. It is reset to null whenever the formats no longer
	 * match it.
	 */
	private File spidFileToEdit;

	/**
	 * Shared by the renderer and the editor of every tree that prepareTab builds, and returned by
	 * getGuiQuestionCache.
	 */
	private final Map<Question, GUIQuestion> guiQuestionCache = new HashMap<>();

	/**
	 * Answers from the loaded spid file keyed by question id, or null when no file was loaded or
	 * its answers were rejected.
	 */
	private Properties answers;

	public PGDSpiderSpidEditor(final PGDSpiderGUI parent, final boolean onTheFly)
	{
		// The default modality type makes the dialog modal, so setVisible(true) at the end of
		// initGui blocks and the constructor returns only after the dialog is closed.
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);

		onTheFlyMode = onTheFly;
		spidFileToEdit = null;
		this.controller = parent;
		this.t = this.controller.getTranslator();

		// Two save-apply actions: the one with the true flag backs the save-and-apply button, and
		// the other backs the menu entry and the save button.
		this.saveAndCloseAction = new SaveApplySpidFileAction(this);
		this.saveAndApplyAction = new SaveApplySpidFileAction(this, true);
		this.applyAction = new ApplySpidFileAction(this);
		this.closeAction = new ClosePGDSpiderQuestionWindowAction(this);

		// the controller must provide a parser and a writer
		if (controller.getParser() == null)
		{
			throw new IllegalArgumentException("parser must not be null.");
		}
		if (controller.getWriter() == null)
		{
			throw new IllegalArgumentException("writer must not be null.");
		}

		// Safe to dereference because the null checks above throw first.
		parserFormat = controller.getParser().getFormat();
		writerFormat = controller.getWriter().getFormat();

		/* was a spid file previously loaded? */
		answers = null;
		// A previously loaded spid file overrides the controller's formats and becomes the file
		// being edited.
		if (controller.getSpidFileHandler().getSpidFile() != null)
		{
			
			// the formats of the loaded spid file become the initial formats
			parserFormat = controller.getSpidFileHandler().getParserFormat();
			writerFormat = controller.getSpidFileHandler().getWriterFormat();
			this.spidFileToEdit = controller.getSpidFileHandler().getSpidFile();
			// Runs while parserFormat and writerFormat hold the spid handler's formats, so the
			// match checks in loadSpidFile compare the file against those formats.
			loadSpidFile(controller.getSpidFileHandler().getSpidFile());
			setExistingAnswers();
		}

		/* in on-the-fly mode the formats selected in the main window take precedence */
		if (onTheFly && (parserFormat != controller.getParser().getFormat() || writerFormat != controller.getWriter().getFormat()))
		{
			// Example: the file stores FORMAT_A to FORMAT_B while the main window shows FORMAT_A
			// to FORMAT_C. The writer formats differ, so the editor drops the file reference and
			// uses FORMAT_A to FORMAT_C.
			this.spidFileToEdit = null;
			parserFormat = controller.getParser().getFormat();
			writerFormat = controller.getWriter().getFormat();
		}

		parser = ParserFactory.getParserInstance(null, parserFormat);
		writer = WriterFactory.getWriterInstance(null, writerFormat);

		initGui(parserFormat, writerFormat);
	}
	
	/**
	 * Reads the file as Java properties and sets answers from how well its format keys match
	 * parserFormat and writerFormat. If both match, all answers are kept. If only one side
	 * matches, the user is asked. If neither matches, or the file cannot be read, answers becomes
	 * null. For example, a matching PARSER_FORMAT with a different WRITER_FORMAT leads to a yes/no
	 * dialog that names the parser format. Yes keeps the whole property set, writer entries
	 * included.
	 */
	private void loadSpidFile(final File spidFile)
	{
		Properties spid = null;

		if (spidFile != null)
		{
			try
			{
				spid = new Properties();
				// try-with-resources closes the stream even when load throws.
				try (FileInputStream in = new FileInputStream(spidFile))
				{
					spid.load(in);
				}

			}
			catch (Exception ex)
			{
				log.warn("Unable to load spid file.");
				// After the error dialog, spid becomes null, so both checks below fail and answers
				// ends up null.
				JOptionPane.showMessageDialog(this, "Unable to load spid file.", "Error", JOptionPane.ERROR_MESSAGE);
				spid = null;
			}
		}

		final boolean parserOk = checkKeyValue(spid, PARSER_FORMAT, parserFormat.name());
		final boolean writerOk = checkKeyValue(spid, WRITER_FORMAT, writerFormat.name());

		if (parserOk && writerOk)
		{
			this.answers = spid;
		}
		else if (parserOk)
		{
			log.warn("Spid file does not match both selected formats.");
			final int decision = controller.showYesNoDialog(
					"Spid file does not match selected formats. Would you use existing " + parserFormat.name() + " parser answers?", t.translate("hint"),
					JOptionPane.YES_NO_OPTION);

			// parser format is already set
			if (decision == JOptionPane.YES_OPTION)
			{
				this.answers = spid;
			}
			else
			{
				this.answers = null;
			}
		}
		else if (writerOk)
		{
			log.warn("Spid file does not match both selected formats.");
			final int decision = controller.showYesNoDialog(
					"Spid file does not match selected formats. Would you use existing " + writerFormat.name() + " writer answers?", t.translate("hint"),
					JOptionPane.YES_NO_OPTION);

			// writer format is already set
			if (decision == JOptionPane.YES_OPTION)
			{
				this.answers = spid;
			}
			else
			{
				this.answers = null;
			}
		}
		else
		{
			this.answers = null;
		}

	}

	/**
	 * Returns false for null properties or a missing key. Otherwise it does a case-sensitive
	 * string equality test against the expected value.
	 */
	private boolean checkKeyValue(final Properties properties, final String key, final String value)
	{
		if (properties == null)
		{
			return false;
		}

		final String propVal = properties.getProperty(key);
		if (propVal == null)
		{
			return false;
		}

		return propVal.equals(value);
	}

	/**
	 * Copies the stored answer for each parser and writer question id. Ids that are absent from
	 * the properties give getProperty null, which is then set as the answer.
	 */
	private void setExistingAnswers()
	{
		if (this.answers != null)
		{
			if (this.parser != null)
			{
				for (Question q : this.parser.getParserQuestions())
				{
					q.setAnswer(this.answers.getProperty(q.getId()));
				}
			}

			if (this.writer != null)
			{
				for (Question q : this.writer.getWriterQuestions())
				{
					q.setAnswer(this.answers.getProperty(q.getId()));
				}
			}
		}
	}

	private void initGui(final FileFormatEnum parserFormat, final FileFormatEnum writerFormat)
	{
		// Closing from the title bar does nothing by itself and is handled by
		// QuestionWindowListener, so every close path ends in closeWindow.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new QuestionWindowListener(this));

		this.setJMenuBar(initMenuBar());
		this.setResizable(true);
		this.setLayout(new BorderLayout());
		this.setTitle(TITLE + " " + PGDSpiderConfig.SPIDER_VERSION);
		this.setIconImage(Resource.getImage("spider48.png"));

		if (!onTheFlyMode)
		{
			// The format selector appears only outside on-the-fly mode, so in that mode the
			// formats cannot be changed from this dialog.
			this.getContentPane().add(initFormatSelector(), BorderLayout.PAGE_START);
		}
		
		initQuestionTabs();

		initButtonPanel();

		this.setSize(800, 550);
		this.setLocationRelativeTo(null);
		// Blocks here until the modal dialog is disposed.
		this.setVisible(true);
	}

	/**
	 * Builds a new tab pane from the current parser and writer, replacing any earlier one.
	 * changeFormat calls it after swapping formats.
	 */
	public void initQuestionTabs()
	{
		if (this.questionTabs != null)
		{
			this.getContentPane().remove(questionTabs);
		}

		this.questionTabs = new JTabbedPane();

		// show parser questions, if available
		if (this.parser != null && !this.parser.getParserQuestions().isEmpty())
		{
			// A side gets a tab only when it has questions, so the pane can end up with one tab or
			// none.
			this.questionTabs.addTab(this.parserFormat + " - " + t.translate("parserQuestions"),
					prepareTab(this.parser.getParserQuestions()));
		}

		// show writer questions, if available
		if (this.writer != null && !this.writer.getWriterQuestions().isEmpty())
		{
			this.questionTabs.addTab(this.writerFormat + " - " + t.translate("writerQuestions"),
					prepareTab(this.writer.getWriterQuestions()));
		}
		
		// The new pane takes the CENTER region that the removed pane held.
		this.getContentPane().add(questionTabs, BorderLayout.CENTER);
	}

	private void initButtonPanel()
	{
		JPanel panel = new JPanel();
		FlowLayout layout = new FlowLayout();
		panel.setLayout(layout);

		JButton saveApplyButton = new JButton(saveAndApplyAction);
		saveApplyButton.setIcon(Resource.getIcon("apply16.png")); //$NON-NLS-1$
		panel.add(saveApplyButton);

		// Exactly one of the next two buttons is added, depending on the mode. Save-and-apply and
		// close are always present.
		if (!onTheFlyMode)
		{
			final JButton saveButton = new JButton(saveAndCloseAction);
			saveButton.setIcon(Resource.getIcon("saveas16.png")); //$NON-NLS-1$
			panel.add(saveButton);
		}

		if (onTheFlyMode)
		{
			final JButton saveButton = new JButton(applyAction);
			saveButton.setIcon(Resource.getIcon("apply16.png")); //$NON-NLS-1$
			panel.add(saveButton);
		}

		final JButton closeButton = new JButton(closeAction);
		closeButton.setIcon(Resource.getIcon("cancel16.png")); //$NON-NLS-1$
		panel.add(closeButton);

		this.getContentPane().add(panel, BorderLayout.PAGE_END);
	}

	private Component initFormatSelector()
	{
		JPanel panel = new JPanel();
		FlowLayout layout = new FlowLayout();
		panel.setLayout(layout);

		panel.add(new JLabel(t.translate("inputFormat")));

		FileFormatEnum[] options = ParserFactory.getParserFormats();

		this.parserList = new JComboBox<>();
		for (FileFormatEnum option : options)
		{
			this.parserList.addItem(option);
		}
		// The current formats are preselected, so the dropdowns start out agreeing with
		// parserFormat and writerFormat.
		this.parserList.setPrototypeDisplayValue(DROPDOWN_SPACER);
		this.parserList.setSelectedItem(parserFormat);
		panel.add(this.parserList);

		panel.add(new JLabel(t.translate("outputFormat")));

		options = WriterFactory.getWriterFormats();

		this.writerList = new JComboBox<>();
		for (FileFormatEnum option : options)
		{
			this.writerList.addItem(option);
		}
		this.writerList.setPrototypeDisplayValue(DROPDOWN_SPACER);
		this.writerList.setSelectedItem(writerFormat);
		panel.add(this.writerList);

		// ChangeFormatAction is given this dialog. changeFormat then reads both combo boxes and
		// acts only if a selection differs.
		JButton changeFormatButton = new JButton(new ChangeFormatAction(this));
		panel.add(changeFormatButton);

		return panel;
	}

	/**
	 * Turns a flat question list into a tree by attaching each question under the node of its
	 * parent question. It returns a scrolled tree, or a red error label when some parent never
	 * appears in the tree.
	 */
	private Component prepareTab(final List<Question> ql)
	{
		// The deque copies the list, so the caller's list is not changed. removeLast takes
		// questions from the end of the list first.
		final ArrayDeque<Question> stack = new ArrayDeque<Question>(ql);
		final QuestionNode rootNode = new QuestionNode(null);

		// questions whose parent is not yet in the tree are re-queued; give up
		// when no progress is made for a while
		int counter = 0;
		// Example with the list [A, B], where B's parent is A: B comes off first, finds no parent
		// node, goes back to the front and counter becomes 1. A is added at the root and counter
		// resets to 0, then B finds A. A lone orphan makes counter reach 3 against a size of 1, so
		// the loop stops.
		while (!stack.isEmpty() && counter < stack.size() * 3)
		{
			final Question item = stack.removeLast();

			// if existing answers are here, add them to the question
			if (this.answers != null && this.answers.getProperty(item.getId()) != null)
			{
				// Only overwrites the answer when the spid file has one, so questions without a
				// stored value keep whatever answer they already hold.
				item.setAnswer(this.answers.getProperty(item.getId()));
			}

			if (item.getParent() == null)
			{
				rootNode.addQuestion(item);
				counter = 0;
				continue;
			}

			final QuestionNode parentNode = rootNode.getNodeByQuestion(item.getParent());
			if (parentNode != null)
			{
				parentNode.addQuestion(item);
				counter = 0;
				continue;
			}

			// Putting the question back at the front lets the remaining questions be tried before
			// this one comes up again.
			stack.addFirst(item);
			counter++;
		}

		// Any leftover question means a parent never appeared in the tree, so the tab shows a
		// message instead of a partial tree.
		if (!stack.isEmpty())
		{
			log.debug("Question list has dependency errors, unable to build question tree!");

			final JLabel message = new JLabel(" Question list has dependency errors, unable to build question tree!");
			message.setFont(new Font("Monospaced", Font.BOLD, 16));
			message.setForeground(Color.RED);

			return message;
		}

		final QuestionTreeComponent tree = new QuestionTreeComponent(rootNode);

		// Renderer and editor share the dialog-wide cache, so one GUIQuestion per Question is
		// reused across rendering and editing.
		tree.setCellRenderer(new QuestionNodeRenderer(this.guiQuestionCache));
		tree.setCellEditor(new QuestionNodeEditor(this.guiQuestionCache));
		tree.setEnabled(true);

		// getRowCount grows as rows expand, so the loop also reaches and expands nested rows as
		// they appear.
		for (int row = 0; row < tree.getRowCount(); row++)
		{
			tree.expandRow(row);
		}

		return new JScrollPane(tree);
	}

	private JMenuBar initMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu(t.translate("file"));
		menu.setMnemonic('F');

		JMenuItem menuItem = new JMenuItem(saveAndCloseAction);
		// The save entry uses Alt+S and the close entry uses Ctrl+X. Both share their actions with
		// the buttons.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("saveas16.png")); //$NON-NLS-1$
		menu.add(menuItem);

		menuItem = new JMenuItem(closeAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		menuItem.setIcon(Resource.getIcon("cancel16.png")); //$NON-NLS-1$
		menu.add(menuItem);

		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		menuBar.add(menu);

		/* Info, Help */
		menu = new JMenu(t.translate("Info"));
		menu.setMnemonic('I');

		menuItem = new JMenuItem(t.translate("Help")); //$NON-NLS-1$
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Opens the help file chosen by the configured language in lower case.
				new FileViewer(Resource.getHelpFile(PGDSpiderConfig.getInstance().getLanguage().toLowerCase()));
			}
		});
		menuItem.setIcon(Resource.getIcon("help16.png")); //$NON-NLS-1$
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, ActionEvent.ALT_MASK));
		menu.add(menuItem);
		separator = new JSeparator(SwingConstants.HORIZONTAL);
		menu.add(separator);

		/* Info, About */
		menuItem = new JMenuItem(t.translate("aboutPGDSpider"));
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				JOptionPane
						.showMessageDialog(
								null,
								TITLE + " " + PGDSpiderConfig.SPIDER_VERSION + "\n" + "\n" + "CMPG - Computational and Molecular Population Genetics Lab"
										+ "\n" + "University of Bern" + "\n" + "\n" + "http://genetics-lab.example" + "\n" + "\n"
										+ "Copyright (c) 2007 - 2021 by Jane Doe, University of Bern", "Info",
								JOptionPane.INFORMATION_MESSAGE, Resource.getIcon("spider64.png"));
			}
		});
		menuItem.setIcon(Resource.getIcon("info16.png")); //$NON-NLS-1$
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
		menu.add(menuItem);

		menuBar.add(menu);

		return menuBar;
	}

	/**
	 * Applies the format selections from the combo boxes. Saved answers are discarded, and only
	 * the side whose format changed gets a new parser or writer.
	 */
	public void changeFormat()
	{
		// Identity comparison works because both combo boxes hold FileFormatEnum constants.
		if (this.parserFormat == this.parserList.getSelectedItem() && this.writerFormat == this.writerList.getSelectedItem())
		{
			// no change
			return;
		}

		// remove old answers
		if (answers != null)
		{
			// Clearing the saved answers stops prepareTab from copying them onto the new
			// questions. Questions on an unchanged side keep the answers already set on them.
			answers.clear();
		}
		
		// reset spidfile only, if formats have changed
		if (this.parserFormat != this.parserList.getSelectedItem()
				|| this.writerFormat != this.writerList.getSelectedItem())
		{
			this.spidFileToEdit = null;
		}

		/* parser or writer changed? */
		if (this.parserFormat != this.parserList.getSelectedItem())
		{
			// Only the changed side is rebuilt, so the other side's question objects and the
			// answers already on them are kept.
			this.parserFormat = (FileFormatEnum) this.parserList.getSelectedItem();
			this.parser = ParserFactory.getParserInstance(null, (FileFormatEnum) this.parserList.getSelectedItem());
		}
		
		if (this.writerFormat != this.writerList.getSelectedItem())
		{
			this.writerFormat = (FileFormatEnum) this.writerList.getSelectedItem();
			this.writer = WriterFactory.getWriterInstance(null, (FileFormatEnum) this.writerList.getSelectedItem());
		}

		// Rebuilds both tabs, even when only one side changed.
		initQuestionTabs();
		log.info("Changed SPID file conversion to: " + this.parserFormat.name() + " -> " + this.writerFormat.name());
	}

	public void closeWindow()
	{
		this.dispose();
	}

	public Translator getTranslator()
	{
		return this.t;
	}

	/**
	 * If the handler carries a file, the controller is given that file. Otherwise the handler's
	 * parser and writer properties are copied into the controller's own handler.
	 */
	public void applySpidFile(final SpidFileHandler handler)
	{
		if (handler.getSpidFile() != null)
		{
			controller.setSpidFile(handler.getSpidFile());
		} else
		{
			final SpidFileHandler controllerHandler = this.controller.getSpidFileHandler();
			controllerHandler.setParserProperties(handler.getParserProperties());
			controllerHandler.setWriterProperties(handler.getWriterProperties());
		}
	}

	public Map<Question, GUIQuestion> getGuiQuestionCache()
	{
		// Returns the live map, so changes made by a caller are seen by the trees' renderers and
		// editors.
		return guiQuestionCache;
	}

	public SpiderParser getParser()
	{
		return parser;
	}

	public SpiderWriter getWriter()
	{
		return writer;
	}

	public File getSpidFileToEdit()
	{
		return spidFileToEdit;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Disposes the dialog when it is finalized.
		this.dispose();
	}

	/**
	 * An inner class, so it uses the outer dialog's logger.
	 */
	class QuestionWindowListener implements WindowListener
	{

		private final PGDSpiderSpidEditor window;

		public QuestionWindowListener(final PGDSpiderSpidEditor observedWindow)
		{
			window = observedWindow;
		}

		@Override
		public void windowActivated(final WindowEvent e)
		{
		}

		@Override
		public void windowClosed(final WindowEvent e)
		{
		}

		@Override
		public void windowClosing(final WindowEvent e)
		{
			// This log entry is written because nothing is saved on this path: closing from the
			// title bar only disposes the dialog.
			log.info("SPID file was not saved.");
			window.closeWindow();
		}

		@Override
		public void windowDeactivated(final WindowEvent e)
		{
		}

		@Override
		public void windowDeiconified(final WindowEvent e)
		{
		}

		@Override
		public void windowIconified(final WindowEvent e)
		{
		}

		@Override
		public void windowOpened(final WindowEvent e)
		{
		}

	}
}
