/*
 * A question whose answer is the path of an input file, and which opens that file for reading. A
 * path that is missing or cannot be opened gives null after a log entry instead of an exception.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.question;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileQuestionImpl extends AbstractQuestion implements FileQuestion {

	private final Logger log = LogManager.getLogger(getClass().getName());

	private final FileFilter fileFilter;

	public FileQuestionImpl(Question parent, String id, String title, String text,
			FileFilter fileFilter, int sortorder) {
		super(parent, id, title, text, sortorder);
		this.fileFilter = fileFilter;
	}

	@Override
	public QuestionType getQuestionType() {
		return QuestionType.IN_FILE;
	}

	@Override
	public File getDirectory() {
		// Null leaves the chooser at its own default folder.
		return null;
	}

	@Override
	public FileFilter getFileFilter() {
		return fileFilter;
	}

	@Override
	public InputStream getInputStream() {
		if (!isAnswered()) {
			return null;
		}
		// the file dialog answers several files as a comma separated list: the first one is read
		File file = new File(answer.trim());
		if (!file.isFile()) {
			// For the answer "a.txt, b.txt", the whole string is not a file, so "a.txt" is opened.
			// An answer with no comma is tried again unchanged.
			file = new File(answer.split(",")[0].trim());
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// The absolute path is logged so that a relative answer can be traced.
			log.error("File not found: " + file.getAbsolutePath());
			return null;
		}
	}
}
