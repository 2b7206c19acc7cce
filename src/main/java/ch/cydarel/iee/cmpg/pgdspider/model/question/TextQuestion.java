package ch.cydarel.iee.cmpg.pgdspider.model.question;

/**
 * A question answered by free text.
 */
public interface TextQuestion extends Question {
}
