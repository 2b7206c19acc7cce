package ch.cydarel.iee.cmpg.pgdspider.model.question;

/**
 * A question of a parser or writer. The id is the key of the answer in a SPID file.
 */
public interface Question {

	/**
	 * @return the id, used as key in SPID files
	 */
	String getId();

	/**
	 * @return the question this one depends on, or null for a top level question
	 */
	Question getParent();

	/**
	 * @return the title (the format name)
	 */
	String getQuestionTitle();

	/**
	 * @return the text shown to the user
	 */
	String getQuestionText();

	/**
	 * @return the type of the question
	 */
	QuestionType getQuestionType();

	/**
	 * @return the answer, "" if there is none
	 */
	String getAnswer();

	/**
	 * @param answer the new answer; null makes the question unanswered
	 */
	void setAnswer(String answer);

	/**
	 * @return true if the question has an answer
	 */
	boolean isAnswered();

	/**
	 * @return the position among the questions with the same parent
	 */
	int getSortorder();
}
