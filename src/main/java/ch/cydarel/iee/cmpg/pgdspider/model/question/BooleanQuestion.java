package ch.cydarel.iee.cmpg.pgdspider.model.question;

/**
 * A yes/no question. The answer is the dialog's option code: "0" for yes, "1" for no.
 */
public interface BooleanQuestion extends Question {

	boolean isYes();

	boolean isNo();
}
