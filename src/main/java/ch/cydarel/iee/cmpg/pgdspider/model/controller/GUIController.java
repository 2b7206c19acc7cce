package ch.cydarel.iee.cmpg.pgdspider.model.controller;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.lang.Translator;
import ch.cydarel.iee.cmpg.pgdspider.model.fileinfo.util.FileFormatEnum;
import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.OutFileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.QuestionType;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.spid.SpidFileHandler;
import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;
import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * This class
 * * ask questions of the core in the frontend (to the user)
 * * get file information from the user
 * * implement the progress observer in the user interface
 */
public abstract class GUIController extends JFrame implements Controller {
  /**
   * JFrame is Serializable, so a fixed version id is declared.
   */
  private static final long serialVersionUID = 1L;

  /*
   * Constants
   */
  public static final int NO_OPTION = JOptionPane.NO_OPTION;
  public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
  public static final int YES_OPTION = JOptionPane.YES_OPTION;
  public static final int OK_OPTION = JOptionPane.OK_OPTION;
  
  // wrappers for the JOptionPane message types
  public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
  public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
  public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
  public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
  public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

  // also a wrapper
  public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;
  public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;
  public static final int YES_NO_CANCEL_OPTION = JOptionPane.YES_NO_CANCEL_OPTION;
  public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;

  /*
   * Attributes
   */
  /**
   * Translation module for this object
   */
  protected Translator t = null;

  /**
   * Attribute holding the array of input files
   */
  protected File[] dataInputFiles = null;

  /**
   * Attribute holding the array of output files
   */
  protected File[] dataOutputFiles = null;
  
  /**
   * active file for table rotation number
   */
  protected int activeFile = 0; 


  public abstract void setInputfiles(File[] inputFile);

  public abstract void setOutputfiles(File[] outputFile);
  
  public abstract void setSpidFile(File spidFile);
  
  /**
   * ask() calls this for every question without a null check, so implementations must never return
   * null.
   */
  public abstract SpidFileHandler getSpidFileHandler();
  
  @Override
  public abstract int getActiveFile();
  
  @Override
  public abstract void setActiveFile(int activeFile);
  
  @Override
  public abstract int getNextActiveFile();
  
  /**
   * Returns null until a subclass sets t. The dialog helpers call t.translate, so t must be set
   * before any question is asked.
   */
  public Translator getTranslator() {
    return t;
  }

  public abstract FileFormatEnum getSelectedInputFormat();
  
  public abstract FileFormatEnum getSelectedOutputFormat();

  public int showYesNoDialog(Object message,
                                    String title, int optionType) {

    // Returns the JOptionPane code of the pressed button, e.g. YES_OPTION (0), NO_OPTION (1), or
    // CLOSED_OPTION (-1) when the dialog is closed.
    return JOptionPane.showConfirmDialog(this, message, title, optionType);
  }
  
  /**
   * Shows an own Dialog for input
   * @param message to be shown
   * @param title of the dialog
   * @param messageType of message (ex. information,warning)
   * @return User Input value
   */
  private String showInputTextDialog(Object message, 
      String title, int messageType) {

    return JOptionPane.showInputDialog(
      this, message, title, messageType
    );
  }

  /**
   * 
   * @param message Object; to be shown
   * @param title  String; title
   * @param messageType int; type of Message (ex. information,warning)
   * @param icon Icon
   * @param selectionValues Object[]
   * @param initialSelectionValue Object
   * @return  the selected DataValue
   */
  private Object showDropdownInputDialog(Object message,
                                     String title, int messageType,
                                     Icon icon, Object[] selectionValues,
                                     Object initialSelectionValue) {

    return JOptionPane.showInputDialog(
      this, message, title, messageType,
      icon, selectionValues, initialSelectionValue
    );
  }
  
  /**
   * an Dialog for input (Text-Field)
   * @param question String; message to be shown
   * @param format String; to be converted
   * @return User input value
   */
  private String getTextInput(String format, String question) {

    // The title is built as format + " " + the translated word "question", e.g. "Input question".
    return showInputTextDialog(
      question,
      (format + " " + t.translate("question")),
      PLAIN_MESSAGE
    );
  }
  
  /**
   * a Dialog for input (Dropdown-Field)
   * @param question String; message to be shown
   * @param format String; to be converted
   * @param proposal SelectItem[]; Input SelectItem
   * @return User input (Object) of Dropdown Dialog
   */
  private String getDropdownInput(String format, String question, SelectItem[] proposal) {

    // The dialog returns the chosen SelectItem object itself, and only its value string is passed
    // back as the answer, or null if the dialog is cancelled.
    SelectItem item = (SelectItem)showDropdownInputDialog(
      question,
      (format + " " + t.translate("question")),
      PLAIN_MESSAGE, null, proposal, ""
    );
    return (item != null) ? item.getValue() : null;
  }
  
  /**
   * an Dialog for input (Dropdown-Field)
   * @param question String; message to be shown
   * @param format String; to be converted
   * @param proposal SelectDataTypeItem[]; Input SelectDataTypeItem
   * @return User input (Object) of Dropdown Dialog
   */
  private String getDropdownInput(String format, String question, SelectDataTypeItem[] proposal) {

    // The answer is the enum constant name of the chosen data type, so callers receive a
    // DataTypeEnum name as a string, or null if the dialog is cancelled.
    SelectDataTypeItem item = (SelectDataTypeItem)showDropdownInputDialog(
      question,
      (format + " " + t.translate("question")),
      PLAIN_MESSAGE, null, proposal, ""
    );
    return (item != null) ? item.getValue().name() : null;
  }

  /**
   * a Dialog for file choosing, give the user a chance to choose a file
   * from the directory of the config file, if available
   * @param title String; title
   * @return user requested File(s)
   */
  public File[] getFiles(String title) {
    return getFiles(title, null);
  }

  /**
   * a Dialog for file choosing, give the user a chance to choose a file
   * from the directory of the config file, if available,  using a given filter
   * @param title Dialog title
   * @param fileFilter FileFilter to filter displayed files
   * @return user requested File(s)
   */
  public File[] getFiles(String title, FileFilter fileFilter) {
    // try to get path from config; fallback to user's home
    File inPath = null;
    // A failing config read is ignored. inPath then stays null and the chooser opens in its
    // default directory.
    try {
      PGDSpiderConfig config = PGDSpiderConfig.getInstance();
      inPath = config.getLastOpenPath();
    }
    catch (Exception e) { }
    
    return getFiles(title, inPath, fileFilter);
  }

  /**
   * a Dialog for file choosing, give the user a chance to choose a file
   * from the directory of the config file
   * @param title Dialog title
   * @param pathname String pathname of open dialog; if pathname is null, use user's home
   * @param fileFilter FileFilter to filter displayed files
   * @return user requested File(s)
   */
  public File[] getFiles(String title, String pathname, FileFilter fileFilter) {
    File dirFile = null;
    if (pathname != null) {
      dirFile = new File(pathname);
    }
    
    return getFiles(title, dirFile, fileFilter);
  }
  
  /**
   * a Dialog for file choosing,by default open user home folder
   * @param title Dialog title
   * @param directory where to open; if null, use user home
   * @param fileFilter FileFilter to filter displayed files
   * @return File
   */
  public File[] getFiles(String title, File directory, FileFilter fileFilter) {
    // Sets the frame icon from the spider image before the dialog opens.
    setIconImage(Resource.getImage("spider48.png"));

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(title);
    fileChooser.setFileFilter(fileFilter);
    // Multiple selection is enabled, so the result is read with getSelectedFiles rather than
    // getSelectedFile.
    fileChooser.setMultiSelectionEnabled(true);

    if (directory != null)
      fileChooser.setCurrentDirectory(directory);

    // With a null parent the dialog is not attached to this frame.
    int returnValue = fileChooser.showOpenDialog(null);
    if (returnValue == JFileChooser.APPROVE_OPTION) {
      File[] inputFiles = fileChooser.getSelectedFiles();
      // store path of chosen file
      try {
        // Only the folder of the first selected file is remembered. A failure to store it is
        // ignored, so the selection is still returned.
        PGDSpiderConfig.getInstance().setLastOpenPath(inputFiles[0].getParentFile());
      }
      catch (Exception e) { }
      return inputFiles;
    }
    else
      return null;
  }
  
  /**
   * a Dialog for file choosing, give the user a chance to choose a file
   * from the directory of the config file, if available,  using a given filter
   * @param title Dialog title
   * @param fileFilter FileFilter to filter displayed files
   * @return user requested SPID File
   */
  public File getSpidFile(String title, FileFilter fileFilter) {
    // try to get path from config; fallback to user's home
    File inPath = null;
    try {
      PGDSpiderConfig config = PGDSpiderConfig.getInstance();
      inPath = config.getLastOpenPath();
    }
    catch (Exception e) { }
    
    return getSpidFile(title, inPath, fileFilter);
  }
  
  /**
   * a Dialog for SPID file choosing,by default open user home folder
   * @param title Dialog title
   * @param directory where to open; if null, use user home
   * @param fileFilter FileFilter to filter displayed files
   * @return File
   */
  public File getSpidFile(String title, File directory, FileFilter fileFilter) {

    setIconImage(Resource.getImage("spider48.png"));

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(title);
    fileChooser.setFileFilter(fileFilter);

    if (directory != null)
      fileChooser.setCurrentDirectory(directory);

    int returnValue = fileChooser.showOpenDialog(null);
    if (returnValue == JFileChooser.APPROVE_OPTION) {
      File inputFile = fileChooser.getSelectedFile();
      // store path of chosen file
      try {
        // The remembered open path is shared with getFiles, so both dialogs start in the same
        // folder.
        PGDSpiderConfig.getInstance().setLastOpenPath(inputFile.getParentFile());
      }
      catch (Exception e) { }
      return inputFile;
    }
    else
      return null;
  }

  /**
   * a Dialog for file choosing, give the user a chance to choose a file
   * from the directory of the config file
   * @param title Dialog title
   * @param fileFilter FileFilter to filter displayed files
   * @return user requested File(s)
   */
  public File getOutFile(String title, FileFilter fileFilter) {
    // try to get path from config; fallback to user's home
    File outPath = null;
    try {
      PGDSpiderConfig config = PGDSpiderConfig.getInstance();
      outPath = config.getLastSavePath();
    }
    catch (Exception e) { }
    
    return getOutFile(title, outPath, fileFilter);
  }

  /**
   * a Dialog for file choosing, give the user a chance to choose a file
   * from the given pathname
   * @param title Dialog title
   * @param pathname String pathname of open dialog; if pathname is null, use user's home
   * @param fileFilter FileFilter to filter displayed files
   * @return user requested File(s)
   */
  public File getOutFile(String title, String pathname, FileFilter fileFilter) {
    File dirFile = null;
    if (pathname != null) {
      dirFile = new File(pathname);
    }
    
    return getOutFile(title, dirFile, fileFilter);
  }

  /**
   * a Dialog for file choosing,by default open user home folder
   * @param title Dialog title
   * @param directory where to open; if null, use user home
   * @param fileFilter FileFilter to filter displayed files
   * @return File
   */
  public File getOutFile(String title, File directory, FileFilter fileFilter) {
    setIconImage(Resource.getImage("spider48.png"));

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(title);
    fileChooser.setFileFilter(fileFilter);

    if (directory != null)
      fileChooser.setCurrentDirectory(directory);

    // A save dialog can return a file that does not exist yet.
    int returnValue = fileChooser.showSaveDialog(null);
    if (returnValue == JFileChooser.APPROVE_OPTION) {
      File outputFile = fileChooser.getSelectedFile();
      // store path of chosen file
      try {
        // The save path is stored separately from the open path used by getFiles and getSpidFile.
        PGDSpiderConfig.getInstance().setLastSavePath(outputFile.getParentFile());
      }
      catch (Exception e) { }
      return outputFile;
    }
    else
      return null;
  }
  
  @Override
  public InputStream getRelativeInputSream(String fileName)
      throws FileNotFoundException {

    // only the directory of the first input file is used
    if (dataInputFiles == null)
      return null;

    // The name is resolved against the folder of the first input file, e.g. input /data/a.txt with
    // "b.map" gives /data/b.map.
    File relativeFile = new File(dataInputFiles[0].getParent() + File.separator + fileName);
    // Throws FileNotFoundException when the resolved file does not exist.
    return new FileInputStream(relativeFile);
  }

  /**
   * ask the question to the user
   * @param question object
   *
   * Handles now also the SPID input file
   */
  public void ask(Question question) {

    // check if object is in the SPID, if qid is given
    String prop = getSpidFileHandler().getProperty(question.getId());
    // A non-blank value from the SPID file answers the question without any dialog. A blank or
    // whitespace-only value counts as missing, and the user is asked instead.
    if (prop != null && !prop.trim().equals("")) {
      question.setAnswer(prop);
    }
    else{

      // otherwise, we are processing with user interaction
      if (question.getQuestionType() == QuestionType.TEXT) {
          // The answer is the typed text, or null if the dialog is cancelled.
          question.setAnswer(getTextInput(question.getQuestionTitle(), question.getQuestionText()));
      }
      else if (question.getQuestionType() == QuestionType.SELECT) {
        // This cast relies on every SELECT question being a SelectQuestion. Any other class would
        // throw ClassCastException.
        SelectQuestion quest = (SelectQuestion) question;

        List<String> options = new ArrayList<String>();
        for (SelectItem si : quest.getOptions()) {
          options.add(si.getValue());
        }

        question.setAnswer(getDropdownInput(
          quest.getQuestionTitle(), quest.getQuestionText(),
          quest.getOptions().toArray(new SelectItem[]{})
        ));
      }
      else if (question.getQuestionType() == QuestionType.SELECTDATATYPE) {
        SelectDataTypeQuestion quest = (SelectDataTypeQuestion) question;

        List<DataTypeEnum> options = new ArrayList<DataTypeEnum>();
        for (SelectDataTypeItem si : quest.getOptions()) {
          options.add(si.getValue());
        }

        question.setAnswer(getDropdownInput(
          quest.getQuestionTitle(), quest.getQuestionText(),
          quest.getOptions().toArray(new SelectDataTypeItem[]{})
        ));
      }
      else if (question.getQuestionType() == QuestionType.BOOLEAN) {
        // The answer is the numeric button code as text, e.g. "0" for yes, "1" for no, "-1" when
        // the dialog is closed.
        question.setAnswer(String.valueOf(
          showYesNoDialog(
            question.getQuestionText(),
            question.getQuestionTitle(),
            YES_NO_OPTION
          )
        ));
      }
      else if (question.getQuestionType() == QuestionType.IN_FILE) {
    	  // get File
          StringBuilder answerString;
          FileQuestion quest = (FileQuestion) question;
          // Uses the File-directory overload, so a null directory from the question opens the
          // chooser's default folder.
          File[] files = getFiles(
            	quest.getQuestionTitle() + ": " + question.getQuestionText(),
              quest.getDirectory(),
              quest.getFileFilter()
          );

          answerString = new StringBuilder();

          if (files != null){
            for (File file : files){
              // Every path gets a leading comma, so the joined string starts with one extra comma.
              answerString.append("," + file.getAbsolutePath());
            }
            // Dropping the first character removes that leading comma, e.g. two files give
            // "/a/x.txt,/a/y.txt".
            question.setAnswer(answerString.substring(1));
          }
          else{
            // A cancelled file dialog gives a null answer.
            question.setAnswer(null);
          }
      }
      else if (question.getQuestionType() == QuestionType.OUT_FILE) {
          OutFileQuestion quest = (OutFileQuestion) question;
          File file = getOutFile(
              quest.getQuestionTitle() + ": " + question.getQuestionText(), quest.getFileFilter());
          // A cancelled file dialog gives a null answer.
          question.setAnswer(file != null ? file.getAbsolutePath() : null);
      }
      else
        throw new RuntimeException("Question type not supported!");
    }
  }
  
  /**
   * ask the list of questions to the user
   * @param question object
   *
   */
  public void ask(List<Question> questions) {
	  throw new RuntimeException("not implemented!");
  }

}
