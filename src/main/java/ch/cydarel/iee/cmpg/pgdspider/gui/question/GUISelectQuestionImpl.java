/*
 * Shows a select question as a Swing panel with a titled border, the question text and a combo box
 * of its options, and copies the selection back on saveAnswer. Only SELECT questions are accepted.
 * The panel is built once and cached, and the option whose value equals the stored answer is
 * preselected. saveAnswer requires getComponent to have run, since it reads dropDown. getAnswer
 * reports the question's stored answer, not the live selection.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.question;

import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.QuestionType;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectQuestion;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Implements interface with SwingGUI.
 * 
 */
public class GUISelectQuestionImpl implements GUIQuestion {

	private SelectQuestion sq;
	private JComboBox dropDown;

	private Component component;

	/**
	 * Creates a new GUI representation for a {@link SelectQuestion} reference.
	 *
	 * @param question
	 *            The underlying {@link SelectQuestion}.
	 */
	public GUISelectQuestionImpl(final Question question)
	{
		if (!QuestionType.SELECT.equals(question.getQuestionType()))
		{
			throw new IllegalArgumentException("type missmatch!");
		}

		this.sq = (SelectQuestion) question;
	}

	@Override
	public String getAnswer()
	{
		return this.sq.getAnswer();
	}

	@Override
	public Component getComponent()
	{
		// Caching keeps one combo box per question, so a later saveAnswer sees what the user
		// picked in the panel that is on screen.
		if (component != null)
		{
			return component;
		}
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		TitledBorder title = BorderFactory.createTitledBorder(sq.getQuestionTitle());

		panel.setBorder(title);

		panel.add(new JLabel(this.sq.getQuestionText()));

		final SelectItem[] options = this.sq.getOptions().toArray(new SelectItem[0]);

		this.dropDown = new JComboBox(this.sq.getOptions().toArray());
		if (sq.isAnswered() && sq.getAnswer() != null)
		{
			for (SelectItem si : options)
			{
				// Compares the answer directly with the item's value, without converting it to a
				// string. If no item matches, the combo box keeps its first item selected.
				if (sq.getAnswer().equals(si.getValue()))
				{
					this.dropDown.setSelectedItem(si);
					break;
				}
			}
		}

		panel.add(this.dropDown);

		component = panel;
		return panel;
	}

	@Override
	public void saveAnswer()
	{
		// Stores the value of the selected item, not the item itself. For example, choosing an
		// option whose value is "x" makes getAnswer return "x".
		this.sq.setAnswer(((SelectItem) this.dropDown.getSelectedItem()).getValue());
	}

	@Override
	public Question getQuestion()
	{
		return this.sq;
	}

}
