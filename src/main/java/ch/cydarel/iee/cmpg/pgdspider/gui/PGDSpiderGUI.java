package ch.cydarel.iee.cmpg.pgdspider.gui;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.ConvertAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.CreateEditSpidAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.DropSpidFileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.OptionsAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.QuitAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.SelectInputFileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.SelectOutputFileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.SelectSpidFileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.ViewInpufileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.ViewOutpufileAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.fileviewer.FileViewer;
import ch.cydarel.iee.cmpg.pgdspider.gui.util.ActivityIconProvider;
import ch.cydarel.iee.cmpg.pgdspider.lang.Translator;
import ch.cydarel.iee.cmpg.pgdspider.log.LogListener;
import ch.cydarel.iee.cmpg.pgdspider.log.LogWrapper;
import ch.cydarel.iee.cmpg.pgdspider.model.controller.GUIController;
import ch.cydarel.iee.cmpg.pgdspider.model.exception.ExceptionMessage;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.SpiderParser;
import ch.cydarel.iee.cmpg.pgdspider.model.parser.util.ParserFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandler;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandlerImpl;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.SpiderWriter;
import ch.cydarel.iee.cmpg.pgdspider.model.writer.util.WriterFactory;
import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class implements the graphical user interface of PGDSpider. It
 * implements the LogListener interface to get informed about
 * log events within the log (LogWrapper).
 * 
 *
 */
public class PGDSpiderGUI extends GUIController implements LogListener {

	private static final long serialVersionUID = 1302066775211558445L;
	private final Logger log = LogManager.getLogger(this.getClass().getName());

	/* log wrapper ... */
	private static LogWrapper logWrapper = new LogWrapper();

	/* spacer string to get combo boxes at same width */
	private static final String DROPDOWN_SPACER = "WWWWWWWWWWWWW";

	/* title of the window */
	private static final String TITLE = "PGDSpider";

	/* pgd spider configuration */
	private final PGDSpiderConfig config;

	/* handling spid files */
	private final SpidFileHandler spidFileHandler;

	/* icon provider for activity notification... */
	private final ActivityIconProvider activityIconProvider;

	/* last active notification ... */
	private long lastUpdate = 0;

	/* writer combo box */
	private final JComboBox writerList;
	/* parser combo box */
	private final JComboBox parserList;

	/* input file name text field */
	private JTextField inputFilenameField = null;
	/* output file name text field */
	private JTextField outputFilenameField = null;
	/* spid file name text field */
	private JTextField spidFilenameField = null;

	/* log area */
	private final JTextArea logArea;

	/* progress bar */
	private JProgressBar progressBar = null;

	/* activity icon label */
	private JLabel activityNotifierLabel = null;

	/* activity icon */
	private JLabel activityNotifier = null;

	/* view input file button */
	private JButton viewInputFileButton = null;

	/* view output file button */
	private JButton viewOutputFileButton = null;

	/* Actions */
	private final ConvertAction convertAction;
	private final CreateEditSpidAction createEditSpidAction;
	private final OptionsAction optionsAction;
	private final QuitAction quitAction;
	private final SelectInputFileAction selectInputFileAction;
	private final SelectOutputFileAction selectOutputFileAction;
	private final SelectSpidFileAction selectSpidFileAction;
	private final ViewOutpufileAction viewOutpufileAction;
	private final ViewInpufileAction viewInpufileAction;
	private final DropSpidFileAction dropSpidFileAction;

	/**
	 * constructor for the PGDSpider gui.
	 */
	public PGDSpiderGUI() {
		super();
		log.debug("starting PGD Spider ...");

		// set the log listener
		logWrapper.setLogListener(this);

		// load the configuration
		PGDSpiderConfig loadedConfig = null;
		// config is final, so the result goes through a local first. On failure the dialog is
		// shown and the VM exits, so config is never null past this block.
		try {
			loadedConfig = PGDSpiderConfig.getInstance();
		} catch (RuntimeException ex) {
			log.error("Unable to load PGD Spider configuration!");
			JOptionPane.showMessageDialog(this,
					"Unable to load PGD Spider configuration!", "ERROR",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		// Must be assigned before setLookNFeel and the Translator below, which both read the
		// configuration.
		config = loadedConfig;

		// initiate spid file handler
		spidFileHandler = new SpidFileHandlerImpl();

		// set look and feel of the ui
		setLookNFeel();
		// init the combo boxes
		parserList = new JComboBox();
		// init writer list
		writerList = new JComboBox();
		// init the log area
		logArea = new JTextArea();
		// init translator
		t = new Translator(config.getLanguage());
		// init activity icon provider
		activityIconProvider = new ActivityIconProvider();
		// init actions
		selectInputFileAction = new SelectInputFileAction(this);
		selectOutputFileAction = new SelectOutputFileAction(this);
		selectSpidFileAction = new SelectSpidFileAction(this);
		convertAction = new ConvertAction(this);
		optionsAction = new OptionsAction(this);
		quitAction = new QuitAction(this);
		viewOutpufileAction = new ViewOutpufileAction(this);
		// The view and drop actions start disabled. setInputfiles, setOutputfiles and setSpidFile
		// enable them once a matching file is set.
		viewOutpufileAction.setEnabled(false); // is initially disabled
		viewInpufileAction = new ViewInpufileAction(this);
		viewInpufileAction.setEnabled(false); // is initially disabled
		dropSpidFileAction = new DropSpidFileAction(this);
		dropSpidFileAction.setEnabled(false); // is initially disabled
		createEditSpidAction = new CreateEditSpidAction(this);

		// show splash screen ...
		new PGDSpiderSplashscreen(2500);

		// add close listener ...
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Closing the window must go through closePGDSpider, hence DO_NOTHING_ON_CLOSE. While
		// quitAction is disabled, the close request is ignored and the window stays open.
		addWindowListener(new PGDSpiderGUIListener());
		// set size and minimum size
		setSize(config.getWindowSize());
		// The configured default size is the lower bound. The starting size comes from the size
		// saved at the last close.
		setMinimumSize(config.getDefaultWindowSize());
		// set if resizable
		setResizable(config.isWindowResizable());
		// init gui
		initializeGUI(false);
		// set location of window
		setLocationRelativeTo(null);
		// set the gui visible
		setVisible(true);
		// start the gui
		log.debug("PGD Spider up and running...");
	}

	/**
	 * set the look and feel.
	 */
	private void setLookNFeel() {
		try {
			// The match ignores case. Any other value, including null, selects the system look and
			// feel. If setting it fails, only a warning is logged and the current look and feel
			// stays.
			if ("java".equalsIgnoreCase(config.getUIStyle())) {
				UIManager.setLookAndFeel(UIManager
						.getCrossPlatformLookAndFeelClassName());
			} else {
				UIManager.setLookAndFeel(UIManager
						.getSystemLookAndFeelClassName());
			}
		} catch (Exception ex) {
			log.warn("Unable to set desired 'look and feel'");
		}
	}

	/**
	 * init the graphical user interface ...
	 * 
	 * @param pack pack window
	 */
	protected void initializeGUI(boolean pack) {
		// set title
		setTitle(TITLE + " " + PGDSpiderConfig.SPIDER_VERSION);
		// remove all components ...
		getContentPane().removeAll();
		// set the logo
		setIconImage(Resource.getImage("spider48.png"));
		// reset file names ...
		dataInputFiles = null;
		// Rebuilding the window forgets any selected files. The new text fields show their
		// placeholder text again.
		dataOutputFiles = null;
		// update action titles ...
		log.debug("init actions");
		// Titles are refreshed before the menu bar and buttons are built from these actions, so a
		// rebuild picks up the current translator.
		selectInputFileAction.updateTitle();
		selectOutputFileAction.updateTitle();
		selectSpidFileAction.updateTitle();
		convertAction.updateTitle();
		createEditSpidAction.updateTitle();
		optionsAction.updateTitle();
		quitAction.updateTitle();
		viewInpufileAction.updateTitle();
		viewOutpufileAction.updateTitle();
		dropSpidFileAction.updateTitle();
		// add menu bar
		log.debug("init menu bar");
		setJMenuBar(initializeMenuBar());
		// create grid layout ...
		GridLayout layout = new GridLayout();
		layout.setColumns(1);
		layout.setRows(1);
		setLayout(layout);
		// create main panel ...
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// add spacer
		panel.add(new JLabel(" "));
		// add input panel
		log.debug("init input panel");
		panel.add(this.initializeInputPanel());
		// add spacer
		panel.add(new JLabel(" "));
		// add output panel
		log.debug("init output panel");
		panel.add(this.initializeOutputPanel());
		// add spacer
		panel.add(new JLabel(" "));
		// add spid panel
		log.debug("init spid panel");
		panel.add(this.initializeSpidPanel());
		// add spacer
		panel.add(new JLabel(" "));
		// add log panel
		log.debug("init log panel");
		panel.add(this.initializeLogPanel());
		// add spacer
		panel.add(new JLabel(" "));
		// add button panel
		log.debug("init button panel");
		panel.add(this.initializeButtonPanel());
		// add spacer
		panel.add(new JLabel(" "));
		// add progress panel ...
		panel.add(this.initializeProgressPanel());
		// add the layout to the root pane
		getContentPane().add(panel);
		// pack if current window size is smaller then preferred size or if desired
		Dimension realSize = getSize();
		Dimension preferredSize = getPreferredSize();
		// The window is packed only when it is narrower or lower than the preferred size, or when
		// the caller asks for it. Otherwise a restored saved size is kept.
		if (realSize.getWidth() < preferredSize.getWidth()
				|| realSize.getHeight() < preferredSize.getHeight() || pack) {
			pack();
		}
	}

	/**
	 * initialize the menubar ...
	 *
	 * @return menu bar
	 */
	private JMenuBar initializeMenuBar() {

		JMenuItem menuItem;
		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu(t.translate("file"));
		menu.setMnemonic(KeyEvent.VK_F);
		// add select input file entry
		menuItem = new JMenuItem(selectInputFileAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
				InputEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("open16.png"));
		menu.add(menuItem);
		// add select output file entry
		menuItem = new JMenuItem(selectOutputFileAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				InputEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("saveas16.png"));
		menu.add(menuItem);
		// add seperator
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		menu.add(separator);
		// add view input file action
		menuItem = new JMenuItem(viewInpufileAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
				InputEvent.CTRL_MASK));
		menuItem.setIcon(Resource.getIcon("view16.png"));
		menu.add(menuItem);
		// add view output file action
		menuItem = new JMenuItem(viewOutpufileAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				InputEvent.CTRL_MASK));
		menuItem.setIcon(Resource.getIcon("view16.png"));
		menu.add(menuItem);
		// add separator
		separator = new JSeparator(SwingConstants.HORIZONTAL);
		menu.add(separator);
		// add quit action
		menuItem = new JMenuItem(quitAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				InputEvent.CTRL_MASK));
		menuItem.setIcon(Resource.getIcon("exit16.png"));
		menu.add(menuItem);
		// add menu to menu bar
		menuBar.add(menu);

		// add convert menu
		menu = new JMenu(t.translate("convert"));
		menu.setMnemonic(KeyEvent.VK_V);
		// add convert action
		menuItem = new JMenuItem(convertAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				InputEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("convert16.png"));
		menu.add(menuItem);
		// add create / edit spid action
		menuItem = new JMenuItem(createEditSpidAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				InputEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("create16.png"));
		menu.add(menuItem);
		// add menu to menu bar
		menuBar.add(menu);

		// add configuration menu
		menu = new JMenu(t.translate("config"));
		menu.setMnemonic(KeyEvent.VK_N);
		// add options action
		menuItem = new JMenuItem(optionsAction);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				InputEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("config16.png"));
		menu.add(menuItem);
		// add seperator
		separator = new JSeparator(SwingConstants.HORIZONTAL);
		menu.add(separator);
		// add help
		menuItem = new JMenuItem(t.translate("help"));
		menuItem.addActionListener(new ActionListener() {
			/**
			 * show help ...
			 *
			 * @param e action event
			 */
			public void actionPerformed(ActionEvent e) {
				// open help file
				new FileViewer(Resource.getHelpFile(config
						.getLanguage().toLowerCase()));
			}
		});
		// Alt+1 opens the help file in the configured language, lower-cased to select the file
		// name.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_1, 
		        InputEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("help16.png"));
		menu.add(menuItem);
		// add seperator
		separator = new JSeparator(SwingConstants.HORIZONTAL);
		menu.add(separator);
		// add about entry
		menuItem = new JMenuItem(t.translate("aboutPGDSpider"));
		menuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JOptionPane
						.showMessageDialog(
								null,
								TITLE
										+ " " + PGDSpiderConfig.SPIDER_VERSION
										+ "\n\n"
										+ "Example Research Group"
										+ "\nExample University"
										+ "\n\nhttps://www.research.example"
										+ "\n\nCitation:\n     Doe J and Roe R (2012) PGDSpider: An automated data conversion tool for"
										+ "\n     connecting population genetics and genomics programs. Bioinformatics 28: 298-299."
										+ "\n\nCopyright (c) 2007 - 2021 by Jane Doe, Example University", "Info",
								JOptionPane.INFORMATION_MESSAGE,
								Resource.getIcon("spider64.png"));
			}
		});
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
				InputEvent.ALT_MASK));
		menuItem.setIcon(Resource.getIcon("info16.png"));
		menu.add(menuItem);
		// add menu to menu bar
		menuBar.add(menu);
		// return menu bar ...
		return menuBar;
	}

	/**
	 * initialize the input panel.
	 *
	 * @return input panel
	 */
	private JPanel initializeInputPanel() {
		// create layout
		JPanel inputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// set title
		TitledBorder title = BorderFactory.createTitledBorder(t
				.translate("inputFile"));
		// add border
		inputPanel.setBorder(title);
		// add spider label
		inputPanel.add(new JLabel(t.translate("fileFormat")));
		// add parser list
		FileFormatEnum[] options = ParserFactory.getParserFormats();
		// initializeGUI can run again on the same combo boxes. Clearing them first keeps formats
		// from being listed twice after a rebuild.
		parserList.removeAllItems();
		for (FileFormatEnum option : options) {
			parserList.addItem(option);
		}
		// set different size
		parserList.setPrototypeDisplayValue(DROPDOWN_SPACER);
		inputPanel.add(parserList);
		// add file name text field
		inputFilenameField = new JTextField(40);
		inputFilenameField.setEditable(false);
		inputFilenameField.setText(t.translate("selectAFile"));
		inputPanel.add(inputFilenameField);
		// add choose file button
		JButton chooseFileButton = new JButton(
				selectInputFileAction);
		inputPanel.add(chooseFileButton);
		// add view input file button
		viewInputFileButton = new JButton(viewInpufileAction);
		viewInputFileButton.setIcon(Resource.getIcon("view16.png"));
		inputPanel.add(viewInputFileButton);
		// return the panel
		return inputPanel;
	}

	/**
	 * initialize the output panel.
	 *
	 * @return output panel
	 */
	private JPanel initializeOutputPanel() {
		// create layout
		JPanel outputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// set title
		TitledBorder title = BorderFactory.createTitledBorder(t
				.translate("outputFile"));
		// add border
		outputPanel.setBorder(title);
		// add spider label
		outputPanel.add(new JLabel(t.translate("fileFormat")));
		// add writer list
		FileFormatEnum[] options = WriterFactory.getWriterFormats();
		// Cleared for the same reason as the parser list: the writer combo box survives a rebuild
		// of the window.
		writerList.removeAllItems();
		for (FileFormatEnum option : options) {
			writerList.addItem(option);
		}
		// set different size
		writerList.setPrototypeDisplayValue(DROPDOWN_SPACER);
		outputPanel.add(writerList);
		// add file name text field
		outputFilenameField = new JTextField(40);
		outputFilenameField.setEditable(false);
		outputFilenameField.setText(t.translate("specifyAFile"));
		outputPanel.add(outputFilenameField);
		// add choose file button
		JButton chooseFileButton = new JButton(selectOutputFileAction);
		outputPanel.add(chooseFileButton);
		// add view output file button
		viewOutputFileButton = new JButton(viewOutpufileAction);
		viewOutputFileButton.setIcon(Resource.getIcon("view16.png"));
		outputPanel.add(viewOutputFileButton);
		// return the panel
		return outputPanel;
	}

	/**
	 * initialize the spid panel.
	 *
	 * @return spid panel
	 */
	private JPanel initializeSpidPanel() {
		// create Jpanel
		JPanel panel = new JPanel();
		// set layout
		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
		panel.setLayout(flowLayout);
		// set title
		TitledBorder title = BorderFactory.createTitledBorder(t
				.translate("spidFilePanel"));
		// add border
		panel.setBorder(title);
		// add file name text field
		spidFilenameField = new JTextField(40);
		spidFilenameField.setEditable(false);
		spidFilenameField.setText(t.translate("selectAFile"));
		panel.add(spidFilenameField);
		// add choose file button
		JButton chooseFileButton = new JButton(selectSpidFileAction);
		panel.add(chooseFileButton);
		// add drop spid file button
		panel.add(new JButton(dropSpidFileAction));
		// add create edit spid button
		panel.add(new JButton(createEditSpidAction));
		// return the panel
		return panel;
	}

	/**
	 * initialize the log panel.
	 *
	 * @return panel with log
	 */
	private JPanel initializeLogPanel() {
		// create the layout
		JPanel logPanel = new JPanel(new BorderLayout());
		// set title
		TitledBorder title = BorderFactory.createTitledBorder(t
				.translate("logPanelTitle"));
		// set border
		logPanel.setBorder(title);
		// add text area to panel
		logArea.setBackground(Color.WHITE);
		// A monospaced font keeps log columns aligned.
		logArea.setFont(new Font("Courier New", Font.PLAIN, 11));
		logArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(logArea);
		logPanel.add(scrollPane, BorderLayout.CENTER);
		// return the panel
		return logPanel;
	}

	/**
	 * initialize the progress panel.
	 *
	 * @return panel with progress bar
	 */
	private JPanel initializeProgressPanel() {
		// create layout
		JPanel statePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		statePanel.setBorder(BorderFactory.createEtchedBorder());
		// build panel
		statePanel.add(new JLabel(t.translate("parseProgress")));
		progressBar = new JProgressBar();
		statePanel.add(progressBar);
		// add activity label
		activityNotifierLabel = new JLabel();
		statePanel.add(activityNotifierLabel);
		// add activity icon
		activityNotifier = new JLabel();
		statePanel.add(activityNotifier);
		// return the panel
		return statePanel;
	}

	/**
	 * initialize the button panel.
	 *
	 * @return panel
	 */
	private JPanel initializeButtonPanel() {
		// button panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// add convert button
		JButton convertButton = new JButton(convertAction);
		convertButton.setIcon(Resource.getIcon("convert16.png"));
		buttonPanel.add(convertButton);
		// add quit button
		JButton quitButton = new JButton(quitAction);
		quitButton.setIcon(Resource.getIcon("exit16.png"));
		buttonPanel.add(quitButton);
		// return the panel
		return buttonPanel;
	}

	/**
	 * log has been changed
	 * 
	 * @param text log text
	 */
	public void logChanged(final String text) {
		// init color entries for highlighting area ...
		final DefaultHighlighter.DefaultHighlightPainter PAINTER_WARNING = new DefaultHighlighter.DefaultHighlightPainter(
				new Color(255, 255, 80));
		final DefaultHighlighter.DefaultHighlightPainter PAINTER_ERROR = new DefaultHighlighter.DefaultHighlightPainter(
				new Color(255, 128, 128));
		// The text is appended before highlighting starts. A failure while coloring keeps the new
		// text and only leaves the remaining lines uncolored.
		try {
			// set text
			logArea.append(text);
			// set cursor to the end
			logArea.setCaretPosition(logArea.getText().length());
			// set color ...
			/* split log file into rows ... */
			try {
				// Each call re-scans the whole log text, not only the appended part, and tracks
				// each line's start offset itself. split("\n") drops the separators, so the
				// pointer advances by line length plus one. For "WARN a\nok\nERROR b" the lines
				// start at 0, 7 and 10, and "ERROR b" gets highlighted from 10 to 17. Only lines
				// that begin exactly with "WARN" or "ERROR" are colored.
				String[] logLines = logArea.getText().split("\n");
				int logPosPointer = 0;
				// color each line ...
				for (String line : logLines) {
					// error state
					if (line.startsWith("WARN")) {
						logArea.getHighlighter().addHighlight(logPosPointer,
								logPosPointer + line.length(), PAINTER_WARNING);
					} else if (line.startsWith("ERROR")) {
						logArea.getHighlighter().addHighlight(logPosPointer,
								logPosPointer + line.length(), PAINTER_ERROR);
					}
					// add the additional length for the new line
					logPosPointer += (line.length() + 1);
				}
			} catch (BadLocationException ex) {
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * close the application ...
	 */
	public void closePGDSpider() {
		// check if enabled ...
		if (quitAction.isEnabled()) {
			// The window size is saved before dispose() so the next start restores it through
			// config.getWindowSize(). The config is written before System.exit, which would
			// otherwise end the VM without saving.
			log.debug("Exiting PGDSpider");
			// save configuration ...
			log.debug("Save window size");
			config.setWindowSize(getSize());
			// save config
			config.saveConfig();
			// dispose window
			dispose();
			// quit application
			log.debug("Shutdown java vm ...");
			System.exit(0);
		} else {
			log.debug("Quit action is disabled.");
		}
	}

	/**
	 * enable / disable the actions ...
	 * 
	 * @param enabled enabled / disabled
	 */
	public void setActionsEnabled(boolean enabled) {
		// The quit, view and drop actions are left untouched here. Their state is managed
		// separately.
		convertAction.setEnabled(enabled);
		optionsAction.setEnabled(enabled);
		selectInputFileAction.setEnabled(enabled);
		selectOutputFileAction.setEnabled(enabled);
		selectSpidFileAction.setEnabled(enabled);
		createEditSpidAction.setEnabled(enabled);
	}

	/**
	 * enable / disable view file action
	 * 
	 * @param enabled enabled / disabled
	 */
	public void setViewOutputfileActionEnabled(boolean enabled) {
		// active ?
		if (enabled && dataOutputFiles != null && dataOutputFiles[0].isFile()) {
			viewOutpufileAction.setEnabled(true);
		} else {
			// not enabled ...
			viewOutpufileAction.setEnabled(false);
		}
	}

	/**
	 * set the pending work.
	 *
	 * @param pending work
	 */
	public void setPending(int pending) {
		// JProgressBar keeps its value within minimum and maximum, so a done count above pending
		// is shown as full.
		progressBar.setMaximum(pending);
	}

	/**
	 * set the work done.
	 *
	 * @param done work
	 */
	public void setDone(int done) {
		progressBar.setValue(done);
	}

	/**
	 * trigger active / inactive ...
	 */
	public void triggerActive(boolean hide) {
		// Hiding clears both the label and the icon right away, without the 100 ms throttle.
		if (hide) {
			activityNotifierLabel.setText("");
			activityNotifier.setIcon(null);
		} else {
			// trigger only if > 100ms
			long actualTime = System.currentTimeMillis();
			// Throttles the activity icon to at most one change per 100 ms, so rapid calls don't
			// repaint on every unit of work. Calls inside the window return without any change.
			// Because lastUpdate starts at 0, the first call always updates. Hiding does not reset
			// lastUpdate.
			if (actualTime - lastUpdate < ActivityIconProvider.MINIMAL_FRAME_DELAY) {
				return;
			}
			lastUpdate = actualTime;
			activityNotifierLabel.setText(t.translate("writing"));
			activityNotifier.setIcon(activityIconProvider.getNextIcon());
		}
	}

	/**
	 * get all input files.
	 * 
	 * @return array of input files
	 */
	public File[] getInputfiles() {
		return dataInputFiles;
	}

	/**
	 * get all output files
	 * 
	 * @return array of output files
	 */
	public File[] getOutputfiles() {
		return dataOutputFiles;
	}

	/**
	 * set new input files ...
	 * 
	 * @param newInputFiles array of input files
	 */
	public void setInputfiles(File[] newInputFiles) {
		// set new files
		dataInputFiles = newInputFiles;
		if (dataInputFiles != null) {
			StringBuilder fileString = new StringBuilder();
			for (File file : dataInputFiles) {
				fileString.append("," + file.getAbsolutePath());
			}
			inputFilenameField.setText(fileString.substring(1));
			// enable view file action
			viewInpufileAction.setEnabled(dataInputFiles[0].isFile());
		} else {
			inputFilenameField.setText(t.translate("selectAFile"));
			// disable view file action
			viewInpufileAction.setEnabled(false);
		}
	}

	/**
	 * set new ouput files ...
	 * 
	 * @param newOutputFiles array of output files
	 */
	public void setOutputfiles(File[] newOutputFiles) {
		// set new files
		dataOutputFiles = newOutputFiles;
		if (dataOutputFiles != null) {
			StringBuilder fileString = new StringBuilder();
			for (File file : dataOutputFiles) {
				fileString.append("," + file.getAbsolutePath());
			}
			// Same joining as for input files: the leading comma is dropped, and a non-null array
			// must hold at least one file.
			outputFilenameField.setText(fileString.substring(1));
			// enable view file action
			viewOutpufileAction.setEnabled(dataOutputFiles[0].isFile());
		} else {
			outputFilenameField.setText(t.translate("specifyAFile"));
			// disable view file action
			viewOutpufileAction.setEnabled(false);
		}
	}

	/**
	 * get selected input format. this is done through the parser combo box ...
	 * 
	 * @return selected format
	 */
	public FileFormatEnum getSelectedInputFormat() {
		// The combo box only ever holds FileFormatEnum entries, so the cast holds. The result is
		// null when nothing is selected.
		return (FileFormatEnum) parserList.getSelectedItem();
	}

	/**
	 * get the selected output format. this is done through the writer combo box ...
	 * 
	 * @return file format
	 */
	public FileFormatEnum getSelectedOutputFormat() {
		return (FileFormatEnum) writerList.getSelectedItem();
	}

	/**
	 * get the spid file handler ...
	 * 
	 * @return spid file handler
	 */
	public SpidFileHandler getSpidFileHandler() {
		return spidFileHandler;
	}

	/**
	 * load a new spid file.
	 *
	 * @param newSpidFile new spid file
	 */
	public void setSpidFile(File newSpidFile) {
		if (newSpidFile != null) {
			log.info("loading SPID file: " + newSpidFile.getName());
		}
		// set file ...
		try {
			// load new file
			if (newSpidFile != null && spidFileHandler.loadSpidFile(newSpidFile)) {
				spidFilenameField.setText(newSpidFile.getAbsolutePath());
				// enable drop spid file action
				dropSpidFileAction.setEnabled(true);
				return;
			}
		} catch (IOException ignore) {
		}
		// cannot set spid file
		spidFileHandler.reset();
		spidFilenameField.setText(t.translate("selectAFile"));
		// disable drop spid file action
		dropSpidFileAction.setEnabled(false);
	}

	/**
	 * get the parser to read the input files ...
	 * 
	 * @return parser
	 */
	public SpiderParser getParser() {
		// return parser
		return ParserFactory.getParserInstance(PGDSpiderGUI.this,
				getSelectedInputFormat());
	}

	/**
	 * get the writer to write the files ...
	 * 
	 * @return spider writer
	 */
	public SpiderWriter getWriter() {
		// A new writer is requested on every call, bound to the format selected at that moment.
		return WriterFactory.getWriterInstance(PGDSpiderGUI.this,
				getSelectedOutputFormat());
	}

	/**
	 * we are working in interactive mode ...
	 * 
	 * @return true
	 */
	public boolean isInteractive() {
		return true;
	}

	/**
	 * 
	 * This class implements a window close listener. If the user closes the
	 * PGDSpider window this listener invokes the close method of the
	 * PGDSpiderGUI class.
	 *
	 */
	class PGDSpiderGUIListener implements WindowListener {

		/**
		 * activate the PGD spider window.
		 */
		public void windowActivated(WindowEvent e) {
			// nothing to do ...
		}

		/**
		 * window has been closed.
		 */
		public void windowClosed(WindowEvent e) {
			// nothing to do ...
		}

		/**
		 * window will be closed.
		 */
		public void windowClosing(WindowEvent e) {
			// close pgd spider
			closePGDSpider();
		}

		/**
		 * window has been deactivated.
		 */
		public void windowDeactivated(WindowEvent e) {
			// nothing to do ...
		}

		/**
		 * window has been de-iconified.
		 */
		public void windowDeiconified(WindowEvent e) {
			// nothing to do ...
		}

		/**
		 * window has been iconified.
		 */
		public void windowIconified(WindowEvent e) {
			// nothing to do ...
		}

		/**
		 * window has been opened.
		 */
		public void windowOpened(WindowEvent e) {
			// nothing to do ...
		}
	}

	@Override
	public void displayExceptionMessage(final ExceptionMessage message) {
		// Posted to the event queue so this can be called from any thread. The dialog is then
		// built and shown on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message.getMessage(), message.getTitle(),
						message.getMessageType());
			}
		} );
	}

	@Override
	public int getActiveFile() {
		return activeFile;
	}

	@Override
	public void setActiveFile(int fileIndex) {
		activeFile = fileIndex;

	}

	@Override
	public int getNextActiveFile() {
		// Pre-increment: the new index is returned, so starting from 0 the first call yields 1.
		activeFile++;
		return activeFile;
	}
}
