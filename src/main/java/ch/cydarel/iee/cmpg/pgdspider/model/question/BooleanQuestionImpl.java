/*
 * A yes/no question whose answer string is compared against JOptionPane's option codes.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.question;

import javax.swing.JOptionPane;

public class BooleanQuestionImpl extends AbstractQuestion implements BooleanQuestion {

	public BooleanQuestionImpl(Question parent, String id, String title, String text, int sortorder) {
		super(parent, id, title, text, sortorder);
	}

	@Override
	public QuestionType getQuestionType() {
		return QuestionType.BOOLEAN;
	}

	@Override
	public boolean isYes() {
		// The answer is trimmed first, so " 0 " counts. An unanswered question gives "", which
		// makes both isYes and isNo false.
		return String.valueOf(JOptionPane.YES_OPTION).equals(getAnswer().trim());
	}

	@Override
	public boolean isNo() {
		return String.valueOf(JOptionPane.NO_OPTION).equals(getAnswer().trim());
	}
}
