/*
 * Shows a text question as a titled Swing panel with the question text and a 30-column text field,
 * and copies the typed text back into the question on saveAnswer. The panel is built on the first
 * getComponent call and reused afterwards. The field is prefilled only when the question is
 * already answered. saveAnswer depends on getComponent having created the field.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.question;

import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.QuestionType;
import ch.cydarel.iee.cmpg.pgdspider.model.question.TextQuestion;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Implements interface with SwingGUI.
 *
 */
public class GUITextQuestionImpl implements GUIQuestion {

	private TextQuestion tq;
	private JTextField textField;

	private Component component;

	/**
	 * Creates a new GUI representation for a {@link TextQuestion} reference.
	 *
	 * @param question
	 *            The underlying {@link TextQuestion}.
	 */
	public GUITextQuestionImpl(final Question question)
	{
		if (!QuestionType.TEXT.equals(question.getQuestionType()))
		{
			throw new IllegalArgumentException("type missmatch!");
		}

		this.tq = (TextQuestion) question;
	}

	@Override
	public String getAnswer()
	{
		return this.tq.getAnswer();
	}

	@Override
	public Component getComponent()
	{	
		// Returning the cached panel keeps the same text field, so any text typed since the first
		// call is what saveAnswer stores.
		if (component != null)
		{
			return component;
		}
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		TitledBorder title = BorderFactory.createTitledBorder(tq.getQuestionTitle());
		
		panel.setBorder(title);
		
		panel.add(new JLabel(this.tq.getQuestionText()));

		this.textField = new JTextField();
		// Thirty columns sets the field's preferred width. It does not limit how much text can be
		// entered.
		this.textField.setColumns(30);

		if (tq.isAnswered())
		{
			this.textField.setText(tq.getAnswer());
		}

		panel.add(this.textField);
		
		component = panel;
		return panel;
	}

	@Override
	public void saveAnswer()
	{
		// Stores the text exactly as typed, so a blank field saves an empty string rather than
		// leaving the previous answer.
		this.tq.setAnswer(this.textField.getText());
	}

	@Override
	public Question getQuestion()
	{
		return this.tq;
	}

}
