/*
 * Draws each question node as the Swing component of its GUI question, obtained from
 * GUIQuestionFactory with the map given to the constructor as cache. The root is drawn as an empty
 * container.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree;

import ch.cydarel.iee.cmpg.pgdspider.gui.question.GUIQuestion;
import ch.cydarel.iee.cmpg.pgdspider.gui.question.GUIQuestionFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class QuestionNodeRenderer extends DefaultTreeCellRenderer {

	public QuestionNodeRenderer(Map<Question, GUIQuestion> cache) {
		this.guiQuestionCache = cache;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		if (value instanceof QuestionNode) {
			QuestionNode node = (QuestionNode) value;
			// A node without a parent is treated as the root and drawn empty; every other node
			// must hold a question for the factory.
			if (node.getParent() == null) {
				return new Container();
			} else {
				Component result = GUIQuestionFactory
						.getGUIQuestion(node.getQuestion(), guiQuestionCache)
						.getComponent();
				// The component is enabled on every render, whatever state it had before.
				result.setEnabled(true);
				return result;
			}
		} else {
			// Any value that is not a QuestionNode stops rendering with an unchecked exception.
			throw new RuntimeException("Unsupported node type");
		}
	}
	
	private static final long serialVersionUID = -6627250779253679107L;
	
	private final Map<Question, GUIQuestion> guiQuestionCache;

}
