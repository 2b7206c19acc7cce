package ch.cydarel.iee.cmpg.pgdspider.gui.question;

import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;

import java.awt.Component;

/**
 * The Swing widget of one {@link Question}.
 */
public interface GUIQuestion {

	/**
	 * @return the answer of the underlying question
	 */
	String getAnswer();

	/**
	 * @return the widget, built on the first call and reused afterwards
	 */
	Component getComponent();

	/**
	 * Copies the widget's state into the question. Requires {@link #getComponent()} to have run.
	 */
	void saveAnswer();

	/**
	 * @return the underlying question
	 */
	Question getQuestion();
}
