package ch.cydarel.iee.cmpg.pgdspider.model.question;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.filechooser.FileFilter;

/**
 * A question for an output file; the answer is its path, a blank answer means no file.
 */
public interface OutFileQuestion extends Question {

	FileFilter getFileFilter();

	/**
	 * @return a stream to the file, null if no file is given
	 */
	OutputStream getOutputStream() throws IOException;

	/**
	 * @param extension appended to the file name if it does not end with it
	 * @return a stream to the file, null if no file is given
	 */
	OutputStream getOutputStream(String extension) throws IOException;
}
