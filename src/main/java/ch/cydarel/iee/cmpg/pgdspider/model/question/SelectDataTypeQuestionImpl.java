/*
 * A select question whose answer string holds a DataTypeEnum name. The typed setter and getter
 * convert between the enum and that string, and the list of options can be replaced after the
 * question is built.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.question;

import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;

import java.util.List;

public class SelectDataTypeQuestionImpl extends AbstractQuestion implements SelectDataTypeQuestion {

	private List<SelectDataTypeItem> options;

	public SelectDataTypeQuestionImpl(Question parent, String id, String title, String text,
			List<SelectDataTypeItem> options, int sortorder) {
		super(parent, id, title, text, sortorder);
		this.options = options;
	}

	@Override
	public QuestionType getQuestionType() {
		return QuestionType.SELECTDATATYPE;
	}

	@Override
	public List<SelectDataTypeItem> getOptions() {
		return options;
	}

	@Override
	public void setOptions(List<SelectDataTypeItem> options) {
		this.options = options;
	}

	@Override
	public DataTypeEnum getAnswerDataType() {
		try {
			// An unanswered question gives null. A name that matches no constant makes valueOf
			// throw, and that is also mapped to null.
			return isAnswered() ? DataTypeEnum.valueOf(answer.trim()) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void setAnswer(DataTypeEnum answer) {
		// Stores the constant's name so that getAnswerDataType can read it back. Null clears the
		// answer.
		setAnswer(answer == null ? null : answer.name());
	}
}
