/*
 * Shows a select-data-type question as a Swing panel and writes the chosen option back into the
 * question. The panel has a titled border, the question text and a combo box of the question's
 * options. The constructor accepts only SELECTDATATYPE questions. getComponent builds the panel
 * once, caches it and preselects the stored answer. saveAnswer reads the combo box, so
 * getComponent must have run first, because dropDown stays null until then. getAnswer reads the
 * question and not the combo box, so it reflects only what saveAnswer last stored.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.question;

import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.QuestionType;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeItem;
import ch.cydarel.iee.cmpg.pgdspider.model.question.SelectDataTypeQuestion;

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
public class GUISelectDataTypeQuestionImpl implements GUIQuestion {

	private SelectDataTypeQuestion sq;
	private JComboBox dropDown;

	private Component component;

	/**
	 * Creates a new GUI representation for a {@link SelectDataTypeQuestion}
	 * reference.
	 *
	 * @param question
	 *            The underlying {@link SelectDataTypeQuestion}.
	 */
	public GUISelectDataTypeQuestionImpl(final Question question)
	{
		// The constant is on the left, so a question with a null type fails the check and is
		// rejected instead of throwing a NullPointerException.
		if (!QuestionType.SELECTDATATYPE.equals(question.getQuestionType()))
		{
			throw new IllegalArgumentException("type missmatch!");
		}

		this.sq = (SelectDataTypeQuestion) question;
	}

	@Override
	public String getAnswer()
	{
		return this.sq.getAnswer();
	}

	@Override
	public Component getComponent()
	{
		// Repeated calls return the same panel, so the combo box and the user's current selection
		// survive until saveAnswer reads them.
		if (component != null)
		{
			return component;
		}

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		TitledBorder title = BorderFactory.createTitledBorder(sq.getQuestionTitle());

		panel.setBorder(title);

		panel.add(new JLabel(this.sq.getQuestionText()));

		final SelectDataTypeItem[] options = this.sq.getOptions().toArray(new SelectDataTypeItem[0]);

		// The combo box holds the same option objects as the typed array, so setSelectedItem below
		// finds a match among its own items.
		this.dropDown = new JComboBox(this.sq.getOptions().toArray());
		if (sq.isAnswered() && sq.getAnswer() != null)
		{
			for (SelectDataTypeItem si : options)
			{
				// The stored answer is text, so each value is compared through its string form.
				// When nothing matches, the combo box keeps its default first item.
				if (sq.getAnswer().equals(si.getValue().toString()))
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
		this.sq.setAnswer(((SelectDataTypeItem) this.dropDown.getSelectedItem()).getValue());
	}

	@Override
	public Question getQuestion()
	{
		return this.sq;
	}

}
