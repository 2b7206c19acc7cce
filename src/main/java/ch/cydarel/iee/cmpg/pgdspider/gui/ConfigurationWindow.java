package ch.cydarel.iee.cmpg.pgdspider.gui;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.SelectBcftoolsPathAction;
import ch.cydarel.iee.cmpg.pgdspider.gui.actions.SelectSamtoolsPathAction;
import ch.cydarel.iee.cmpg.pgdspider.lang.Translator;
import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class generates the configuration screen of PGDSpider - Options.
 */
public class ConfigurationWindow extends JFrame
{
  /** For the serialization. */
  private static final long serialVersionUID = 1L;

  // The logger for logging debug messages, warnings and errors
  private final Logger log = LogManager.getLogger(getClass().getName());

  // The list for choosing the language
  private final JComboBox languageList;
  // The check box for setting if the window size can be changed by the user
  private final JCheckBox windowResizable;
  // The controller of the GUI
  private final PGDSpiderGUI controller;
  // The translator for translating command messages
  private final Translator translator;
  /** The config settings */
  private final PGDSpiderConfig config;
  // The field where the path to the Samtools executable is showed
  private final JTextField samtoolsPathField;
  // The field where the path to the Bcftools executable is showed
  private final JTextField bcftoolsPathField;
  // The path to the Samtools executable
  private String samtoolsPath;
  // The path to the Bcftools executable
  private String bcftoolsPath;


  /**
   * Creates the configuration dialog for the GUI.
   *
   * @param guiController The controller of the GUI.
   */
  public ConfigurationWindow(PGDSpiderGUI guiController)
  {
    // The translator comes from the GUI controller, so captions use the language active when this
    // window opens.
    super(guiController.getTranslator().translate("options"));
    this.controller = guiController;
    this.translator = this.controller.getTranslator();
    this.config = PGDSpiderConfig.getInstance();
    this.log.debug("Open options window.");
    this.setIconImage(Resource.getImage("spider48.png"));

    // Disables the main window of the GUI
    controller.setEnabled(false);
    // Does nothing on closing
    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // With DO_NOTHING_ON_CLOSE, closing from the title bar goes through close() so the main window
    // is enabled again.
    this.addWindowListener(new WindowListener()
      {
        public void windowActivated(WindowEvent e)
        {
          // not needed
        }

        public void windowClosed(WindowEvent e)
        {
          // not needed
        }

        public void windowClosing(WindowEvent e)
        {
          ConfigurationWindow.this.close();
        }

        public void windowDeactivated(WindowEvent e)
        {
          // not needed
        }

        public void windowDeiconified(WindowEvent e)
        {
          // not needed
        }

        public void windowIconified(WindowEvent e)
        {
          // not needed
        }

        public void windowOpened(WindowEvent e)
        {
          // not needed
        }
      });
    // The content pane holds three rows: language and window options, external tool paths, and the
    // cancel and apply buttons.
    GridLayout layout = new GridLayout();

    layout.setColumns(1);
    layout.setRows(3);
    this.setLayout(layout);
    JPanel rowPanel = new JPanel();

    layout = new GridLayout();
    layout.setColumns(2);
    layout.setRows(1);
    rowPanel.setLayout(layout);

    // Creates the language list from the languages file
    String[] options = this.getLanguages();

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    TitledBorder title = BorderFactory.createTitledBorder(this.translator.translate("language"));

    panel.setBorder(title);
    panel.add(new JLabel(this.translator.translate("language")));
    this.languageList = new JComboBox(options);
    // If the configured language is not in the list, the non-editable combo box keeps its first
    // entry selected.
    this.languageList.setSelectedItem(this.config.getLanguage());
    panel.add(this.languageList);
    rowPanel.add(panel);
    panel = new JPanel();
    layout = new GridLayout();
    layout.setColumns(1);
    layout.setRows(2);
    panel.setLayout(layout);
    title = BorderFactory.createTitledBorder(this.translator.translate("window"));
    panel.setBorder(title);
    // Shows the stored setting; a missing key shows as unchecked.
    this.windowResizable = new JCheckBox(this.translator.translate("windowResizable"), this.config.isWindowResizable());
    panel.add(this.windowResizable);
    JButton resetWindowSizeButton = new JButton(this.translator.translate("resetWindowsize"));

    resetWindowSizeButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Packs the main window to its preferred size at once, independent of Apply or Cancel.
          ConfigurationWindow.this.controller.pack();
        }
      });
    JPanel resizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    resizePanel.add(resetWindowSizeButton);
    panel.add(resizePanel);
    rowPanel.add(panel);
    this.getContentPane().add(rowPanel);
    panel = new JPanel();
    layout = new GridLayout();
    layout.setColumns(1);
    layout.setRows(2);
    panel.setLayout(layout);
    title = BorderFactory.createTitledBorder(this.translator.translate("exttools"));
    panel.setBorder(title);
    JPanel linePanel = new JPanel();
    FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
    linePanel.setLayout(fl);
    // Creates the Samtools field
    JLabel label = new JLabel(this.translator.translate("path") + "Samtools:");
    linePanel.add(label);
    this.samtoolsPathField = new JTextField(40);
    samtoolsPathField.setEditable(false);
    // Initializes the path to Samtools if saved in the config file
    this.samtoolsPath = this.config.getPathSamtools();
    // An empty path shows a translated prompt instead. The field is read-only, so only the select
    // button can change the path.
    if(this.config.getPathSamtools() == null || this.config.getPathSamtools().isEmpty())
    {
      this.samtoolsPathField.setText(translator.translate("path") + translator.translate("samExecutable"));
    }
    else
    {
      this.samtoolsPathField.setText(this.config.getPathSamtools());
    }
    linePanel.add(this.samtoolsPathField);
    JButton chooseSamtoolsButton = new JButton(new SelectSamtoolsPathAction(this));
    linePanel.add(chooseSamtoolsButton);
    panel.add(linePanel);
    linePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // Creates the Bcftools field
    label = new JLabel(this.translator.translate("path") + "Bcftools:");
    linePanel.add(label);
    this.bcftoolsPathField = new JTextField(40);
    bcftoolsPathField.setEditable(false);
    // Initializes the path to Bcftools if saved in the config file
    this.bcftoolsPath = this.config.getPathBcftools();
    if(this.config.getPathBcftools() == null || this.config.getPathBcftools().isEmpty())
    {
      this.bcftoolsPathField.setText(translator.translate("path") + translator.translate("bcfExecutable"));
    }
    else
    {
      this.bcftoolsPathField.setText(this.config.getPathBcftools());
    }
    linePanel.add(this.bcftoolsPathField);
    JButton chooseBcftoolsButton = new JButton(new SelectBcftoolsPathAction(this));
    linePanel.add(chooseBcftoolsButton);
    panel.add(linePanel);
    this.getContentPane().add(panel);
    panel = new JPanel(new FlowLayout(FlowLayout.CENTER));

    // Button for canceling
    JButton cancelButton = new JButton(this.translator.translate("cancel"));

    cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          ConfigurationWindow.this.close();
        }
      });
    cancelButton.setIcon(Resource.getIcon("cancel16.png"));
    panel.add(cancelButton);
    // Button for applying
    JButton applyButton = new JButton(this.translator.translate("apply"));

    applyButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Cancel skips this step, so path and option changes made in this window are discarded.
          ConfigurationWindow.this.save();
          ConfigurationWindow.this.close();
        }
      });
    applyButton.setIcon(Resource.getIcon("apply16.png"));
    panel.add(applyButton);
    this.getContentPane().add(panel);
    // The window keeps the size pack gives it from its contents.
    this.setResizable(false);
    this.setMinimumSize(new Dimension(200, 10));
    this.pack();
    this.setLocationRelativeTo(null);
    this.setVisible(true);
  }


  /**
   * Read all languages from languages file and map them to combobox items.
   *
   */
  public String[] getLanguages()
  {
    Properties languages = new Properties();

    try
    {
      languages.loadFromXML(Resource.getLanguageFile("languages"));
    }
    catch(IOException e)
    {
      languages.setProperty("Languages", "english");
    }
    // "Languages" is a comma-separated list, e.g. "english,german" gives two options. Spaces after
    // commas stay part of the name. If the file cannot be read, only "english" is offered.
    return ((String)languages.get("Languages")).split(",");
  }


  /**
   * Update the samtoolsPathField with the new path.
   *
   */
  public void setSamtoolsPath(String newPath)
  {
    this.samtoolsPath = newPath;
    this.samtoolsPathField.setText(newPath);
    // If the text field is empty show the default message to make the user aware to indicate the path
    if(newPath == null || newPath.trim().isEmpty())
    {
      // Normalized to an empty string because save stores this field and Properties rejects null
      // values.
      this.samtoolsPath = "";

      this.samtoolsPathField.setText(translator.translate("path") + translator.translate("samExecutable"));
    }
  }

  /**
   * Update the bcftoolsPathField with the new path.
   *
   */
  public void setBcftoolsPath(String newPath)
  {
    this.bcftoolsPath = newPath;
    this.bcftoolsPathField.setText(newPath);
    // If the text field is empty show the default message to make the user aware to indicate the path
    if(newPath == null || newPath.trim().isEmpty())
    {
      // Normalized to an empty string because save stores this field and Properties rejects null
      // values.
      this.bcftoolsPath = "";

      this.bcftoolsPathField.setText(translator.translate("path") + translator.translate("bcfExecutable"));
    }
  }


  /**
   * Returns the translator of the GUI.
   *
   * @return the translator
   */
  public Translator getTranslator()
  {
    return this.translator;
  }


  /**
   * Saves the options values.
   */
  private void save()
  {
    // Read before setLanguage so a change can be detected afterwards.
    String oldLanguage = this.config.getLanguage();

    this.config.setLanguage((String)this.languageList.getSelectedItem());
    this.config.setWindowResizable(this.windowResizable.isSelected());
    this.config.setPathSamtools(samtoolsPath);
    this.config.setPathBcftools(bcftoolsPath);
    // Apply the resizable setting to the main window
    this.controller.setResizable(this.config.isWindowResizable());
    // The comparison ignores case, so switching between "English" and "english" does not rebuild
    // the GUI.
    if(!this.config.getLanguage().equalsIgnoreCase(oldLanguage))
    {
      this.translator.setLanguage(this.config.getLanguage());
      // Rebuilds the main window so all captions use the new language.
      this.controller.initializeGUI(true);
      log.info("GUI language is now: " + this.config.getLanguage());
    }
    // Written to disk only after the in-memory settings have been applied.
    this.config.saveConfig();
    log.info("Saved PGD Spider preferences.");
  }


  /**
   * Closes the configuration screen and enable the GUI.
   */
  private void close()
  {
    // Re-enables the main window that the constructor disabled; every way out of this window must
    // pass through here.
    this.controller.setEnabled(true);
    this.dispose();
  }

}
