package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree;

import java.util.Comparator;

/**
 * A specialized Comparator for questions.
 *
 */
public class QuestionNodeComparator implements Comparator<QuestionNode> {

	/**
	 * Compares its two question nodes for order. Returns a negative integer,
	 * zero, or a positive integer as the first argument is less than, equal to,
	 * or greater than the second.
	 *
	 * @param		questionNode1 the first QuestionNode to be compared.
	 * @param		questionNode2 the second QuestionNode to be compared.
	 * @return		a negative integer, zero, or a positive integer as the
	 *          first argument is less than, equal to, or greater than the
	 * 		second.
	 */
	public int compare(QuestionNode questionNode1, QuestionNode questionNode2) {
		// Null nodes, and then nodes without a question, sort before all others.
		if (questionNode1 == null && questionNode2 == null)  return 0;
		if (questionNode1 == null) return -1;
		if (questionNode2 == null) return 1;
		if (questionNode1.getQuestion() == null && questionNode2.getQuestion() == null) return 0;
		if (questionNode1.getQuestion() == null) return -1;
		if (questionNode2.getQuestion() == null) return 1;
		// The difference is cut to its sign, so the result is -1, 0 or 1; e.g. sort orders 3 and 7
		// give -1.
		return Math.round(Math.signum(questionNode1.getQuestion().getSortorder() - questionNode2.getQuestion().getSortorder()));
	}

}
