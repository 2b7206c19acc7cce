package ch.cydarel.iee.cmpg.pgdspider.model.controller;

import ch.cydarel.iee.cmpg.pgdspider.model.exception.ExceptionMessage;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * A Controller class mediates the communication between the View (GUI) 
 * and the model.
 */
public interface Controller extends ProgressObserver {
	/**
	 * Get the InputStream of
	 * a path relative to the directory of the input data file
	 * @param fileName - name of relative file
	 * @return InputStream - an InputStream of the file
	 * @throws FileNotFoundException if expected file does not exist (anymore)
	 */
	public InputStream getRelativeInputSream(String fileName)
			throws FileNotFoundException;

	/**
	 * ask the question to the user
	 * @param question object
	 */
	public void ask(Question question);

	/**
	 * ask the list of questions to the user
	 * @param question object
	 */
	public void ask(List<Question> question);
	
	/**
	 * @return boolean if everything which need the controller should be interactive
	 */
	public boolean isInteractive();
	
	/**
	 * @return array with input files
	 */
	public File[] getInputfiles();
	
	/**
	 * @return array with output files
	 */	
	public File[] getOutputfiles();
	
	
	/**
	 * 
	 * @return rotaion file number between 0 and input file size for GUI table
	 */
	public int getActiveFile();
	
	/**
	 * 
	 * @param activeFile number between 0 and input file size for table
	 */
	public void setActiveFile(int activeFile);

	/**
	 * select a active file between input files
	 * @return file number
	 */
	public int getNextActiveFile();
	
	/**
	 * the controller may show the message in the gui
	 * @param messageToShow to show
	 */
	public void displayExceptionMessage(ExceptionMessage messageToShow);
}
