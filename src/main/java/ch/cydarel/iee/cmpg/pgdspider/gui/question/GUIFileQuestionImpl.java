package ch.cydarel.iee.cmpg.pgdspider.gui.question;

import ch.cydarel.iee.cmpg.pgdspider.model.question.FileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.OutFileQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.QuestionType;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Implements interface with SwingGUI, for input file ({@link FileQuestion}) and output file
 * ({@link OutFileQuestion}) questions.
 *
 */
public class GUIFileQuestionImpl implements GUIQuestion {

	private Question fq;
	private boolean inFile;
	private JTextField textField;

	private Component component;

	/**
	 * Creates a new GUI representation for a {@link FileQuestion} or {@link OutFileQuestion}
	 * reference.
	 *
	 * @param question
	 *            The underlying question.
	 */
	public GUIFileQuestionImpl(final Question question)
	{
		this.inFile = QuestionType.IN_FILE.equals(question.getQuestionType());
		if (!inFile && !QuestionType.OUT_FILE.equals(question.getQuestionType()))
		{
			throw new IllegalArgumentException("type missmatch!");
		}

		this.fq = question;
	}

	@Override
	public String getAnswer()
	{
		return this.fq.getAnswer();
	}

	@Override
	public Component getComponent()
	{
		// The panel is built once, so the path in the field survives later calls.
		if (component != null)
		{
			return component;
		}

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		TitledBorder title = BorderFactory.createTitledBorder(fq.getQuestionTitle());

		panel.setBorder(title);

		panel.add(new JLabel(this.fq.getQuestionText()));

		this.textField = new JTextField(fq.getAnswer(), 30);
		panel.add(this.textField);

		JButton browseButton = new JButton("...");
		browseButton.addActionListener(e -> browse());
		panel.add(browseButton);

		component = panel;
		return panel;
	}

	/**
	 * Opens an open dialog (input file) or a save dialog (output file) and puts the chosen path into
	 * the text field; cancel keeps the field as it is.
	 */
	private void browse()
	{
		JFileChooser fileChooser = new JFileChooser();
		if (inFile)
		{
			fileChooser.setFileFilter(((FileQuestion) fq).getFileFilter());
			fileChooser.setCurrentDirectory(((FileQuestion) fq).getDirectory());
		}
		else
		{
			fileChooser.setFileFilter(((OutFileQuestion) fq).getFileFilter());
		}
		String path = this.textField.getText().trim();
		if (!path.isEmpty())
		{
			fileChooser.setSelectedFile(new File(path));
		}

		int result = inFile ? fileChooser.showOpenDialog(component) : fileChooser.showSaveDialog(component);
		if (result == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null)
		{
			this.textField.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}

	@Override
	public void saveAnswer()
	{
		// Requires getComponent() to have run. An empty field is saved as an empty string.
		String path = this.textField.getText().trim();
		this.fq.setAnswer(path.isEmpty() ? "" : new File(path).getAbsolutePath());
	}

	@Override
	public Question getQuestion()
	{
		return this.fq;
	}

}
