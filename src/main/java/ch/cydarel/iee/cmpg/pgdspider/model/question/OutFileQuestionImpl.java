/*
 * A question whose answer is an output path, where a blank answer stands for "no file". It opens
 * that path for writing and can append an extension.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.question;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.filechooser.FileFilter;

public class OutFileQuestionImpl extends AbstractQuestion implements OutFileQuestion {

	private final FileFilter fileFilter;

	public OutFileQuestionImpl(Question parent, String id, String title, String text,
			FileFilter fileFilter, int sortorder) {
		super(parent, id, title, text, sortorder);
		this.fileFilter = fileFilter;
	}

	@Override
	public QuestionType getQuestionType() {
		return QuestionType.OUT_FILE;
	}

	/**
	 * A blank answer is an answer too: no file is wanted.
	 */
	@Override
	public boolean isAnswered() {
		// Only null is unanswered here, unlike the base rule.
		return answer != null;
	}

	@Override
	public FileFilter getFileFilter() {
		return fileFilter;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return getOutputStream("");
	}

	@Override
	public OutputStream getOutputStream(String extension) throws IOException {
		String path = getAnswer().trim();
		// A blank answer means that no file is wanted, so no stream is opened.
		if (path.isEmpty()) {
			return null;
		}
		// The test ignores case. "out.STR" with ".str" stays unchanged, and "out" becomes
		// "out.str". An empty extension always matches and so adds nothing.
		if (!path.toLowerCase().endsWith(extension.toLowerCase())) {
			path += extension;
		}
		return new FileOutputStream(path);
	}
}
