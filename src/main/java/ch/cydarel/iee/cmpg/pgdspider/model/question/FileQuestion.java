package ch.cydarel.iee.cmpg.pgdspider.model.question;

import java.io.File;
import java.io.InputStream;

import javax.swing.filechooser.FileFilter;

/**
 * A question for an input file; the answer is its path.
 */
public interface FileQuestion extends Question {

	/**
	 * @return the folder the file chooser starts in, null for its default
	 */
	File getDirectory();

	FileFilter getFileFilter();

	/**
	 * @return a stream of the file, null if no readable file is given
	 */
	InputStream getInputStream();
}
