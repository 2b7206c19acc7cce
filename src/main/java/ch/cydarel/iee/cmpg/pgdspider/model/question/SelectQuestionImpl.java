/*
 * A select question whose options are fixed when it is built; the answer is the value of the
 * chosen option.
 */
package ch.cydarel.iee.cmpg.pgdspider.model.question;

import java.util.List;

public class SelectQuestionImpl extends AbstractQuestion implements SelectQuestion {

	private final List<SelectItem> options;

	public SelectQuestionImpl(Question parent, String id, String title, String text,
			List<SelectItem> options, int sortorder) {
		super(parent, id, title, text, sortorder);
		this.options = options;
	}

	@Override
	public QuestionType getQuestionType() {
		return QuestionType.SELECT;
	}

	@Override
	public List<SelectItem> getOptions() {
		return options;
	}
}
