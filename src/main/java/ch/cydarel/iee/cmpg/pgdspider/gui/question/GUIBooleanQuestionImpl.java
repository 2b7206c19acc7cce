package ch.cydarel.iee.cmpg.pgdspider.gui.question;

import ch.cydarel.iee.cmpg.pgdspider.model.question.BooleanQuestion;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;
import ch.cydarel.iee.cmpg.pgdspider.model.question.QuestionType;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Implements interface with SwingGUI.
 *
 */
public class GUIBooleanQuestionImpl implements GUIQuestion {

	private BooleanQuestion bq;
	private JRadioButton yesButton;
	private JRadioButton noButton;

	private Component component;

	/**
	 * Creates a new GUI representation for a {@link BooleanQuestion} reference.
	 *
	 * @param question
	 *            The underlying {@link BooleanQuestion}.
	 */
	public GUIBooleanQuestionImpl(final Question question)
	{
		if (!QuestionType.BOOLEAN.equals(question.getQuestionType()))
		{
			throw new IllegalArgumentException("type missmatch!");
		}

		this.bq = (BooleanQuestion) question;
	}

	@Override
	public String getAnswer()
	{
		return this.bq.getAnswer();
	}

	@Override
	public Component getComponent()
	{
		// The panel is built once, so the chosen button survives later calls.
		if (component != null)
		{
			return component;
		}

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		TitledBorder title = BorderFactory.createTitledBorder(bq.getQuestionTitle());

		panel.setBorder(title);

		panel.add(new JLabel(this.bq.getQuestionText()));

		// The same (localized) labels as the yes/no dialog of the controller. An unanswered
		// question leaves both buttons unselected.
		this.yesButton = new JRadioButton(UIManager.getString("OptionPane.yesButtonText"), bq.isYes());
		this.noButton = new JRadioButton(UIManager.getString("OptionPane.noButtonText"), bq.isNo());
		ButtonGroup group = new ButtonGroup();
		group.add(this.yesButton);
		group.add(this.noButton);

		panel.add(this.yesButton);
		panel.add(this.noButton);

		component = panel;
		return panel;
	}

	@Override
	public void saveAnswer()
	{
		// Requires getComponent() to have run. Stores the dialog option codes the controller
		// stores ("0" yes, "1" no), or "" (unanswered) when neither button is selected.
		if (this.yesButton.isSelected())
		{
			this.bq.setAnswer(String.valueOf(JOptionPane.YES_OPTION));
		}
		else if (this.noButton.isSelected())
		{
			this.bq.setAnswer(String.valueOf(JOptionPane.NO_OPTION));
		}
		else
		{
			this.bq.setAnswer("");
		}
	}

	@Override
	public Question getQuestion()
	{
		return this.bq;
	}

}
