package ch.cydarel.iee.cmpg.pgdspider.model.question;

import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;

import java.util.List;

/**
 * A question for a data type; the answer is the name of a DataTypeEnum constant.
 */
public interface SelectDataTypeQuestion extends Question {

	List<SelectDataTypeItem> getOptions();

	void setOptions(List<SelectDataTypeItem> options);

	/**
	 * @return the answer as data type, null if unanswered or unknown
	 */
	DataTypeEnum getAnswerDataType();

	void setAnswer(DataTypeEnum answer);
}
