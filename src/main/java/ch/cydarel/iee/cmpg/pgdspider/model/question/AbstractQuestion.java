/*
 * Holds the fields that every question shares, and the answer as it was set. A null answer reads
 * as "", and an answer that is null or blank counts as unanswered. Subclasses set the question
 * type and may loosen isAnswered.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.question;

/**
 * The members all questions share. A blank answer counts as unanswered.
 */
public abstract class AbstractQuestion implements Question {

	private final Question parent;
	private final String id;
	private final String title;
	private final String text;
	private final int sortorder;

	/** the answer, null if unanswered */
	protected String answer = null;

	protected AbstractQuestion(Question parent, String id, String title, String text, int sortorder) {
		this.parent = parent;
		this.id = id;
		this.title = title;
		this.text = text;
		this.sortorder = sortorder;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Question getParent() {
		return parent;
	}

	@Override
	public String getQuestionTitle() {
		return title;
	}

	@Override
	public String getQuestionText() {
		return text;
	}

	@Override
	public String getAnswer() {
		// Null is mapped to "" so that callers can trim or compare without a null check.
		return (answer == null) ? "" : answer;
	}

	@Override
	public void setAnswer(String answer) {
		this.answer = answer;
	}

	@Override
	public boolean isAnswered() {
		// null, "" and "   " all count as unanswered.
		return answer != null && !answer.trim().isEmpty();
	}

	@Override
	public int getSortorder() {
		return sortorder;
	}
}
