package ch.cydarel.iee.cmpg.pgdspider.model.question;

/**
 * The kinds of questions a parser or writer can ask.
 */
public enum QuestionType {
	TEXT,
	SELECT,
	SELECTDATATYPE,
	BOOLEAN,
	IN_FILE,
	OUT_FILE
}
