package ch.cydarel.iee.cmpg.pgdspider.model.question;

import java.util.List;

/**
 * A question answered by choosing one of its options; the answer is the option's value.
 */
public interface SelectQuestion extends Question {

	List<SelectItem> getOptions();
}
