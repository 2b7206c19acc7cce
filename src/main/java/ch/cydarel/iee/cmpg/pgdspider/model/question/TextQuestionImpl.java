/*
 * A free-text question that can accept a blank answer as given, depending on a flag set when it is
 * built.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.question;

public class TextQuestionImpl extends AbstractQuestion implements TextQuestion {

	/** whether a blank answer counts as answered */
	private final boolean emptyAnswerAllowed;

	public TextQuestionImpl(Question parent, String id, String title, String text, int sortorder) {
		// By default blank answers count as unanswered.
		this(parent, id, title, text, sortorder, false);
	}

	public TextQuestionImpl(Question parent, String id, String title, String text, int sortorder,
			boolean emptyAnswerAllowed) {
		super(parent, id, title, text, sortorder);
		this.emptyAnswerAllowed = emptyAnswerAllowed;
	}

	@Override
	public QuestionType getQuestionType() {
		return QuestionType.TEXT;
	}

	@Override
	public boolean isAnswered() {
		// With the flag set, "" and spaces count as answered and only null does not.
		return emptyAnswerAllowed ? answer != null : super.isAnswered();
	}
}
