package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree;

import ch.cydarel.iee.cmpg.pgdspider.gui.question.GUIQuestion;
import ch.cydarel.iee.cmpg.pgdspider.gui.question.GUIQuestionFactory;
import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;

import java.awt.Component;
import java.util.EventObject;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;

/**
 * Edits a node with the same cached question widget the {@link QuestionNodeRenderer} shows, so
 * edits stay in the widget until its answer is saved.
 */
public class QuestionNodeEditor extends AbstractCellEditor implements TreeCellEditor {

	public QuestionNodeEditor(Map<Question, GUIQuestion> cache) {
		this.guiQuestionCache = cache;
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row) {
		return GUIQuestionFactory
				.getGUIQuestion(((QuestionNode) value).getQuestion(), guiQuestionCache)
				.getComponent();
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return true;
	}

	/**
	 * The widget holds the value itself; nothing is written back into the tree.
	 */
	@Override
	public Object getCellEditorValue() {
		return null;
	}

	/**
	 * QuestionNode is not a MutableTreeNode: editingStopped would make the tree write the editor
	 * value into the node (ClassCastException), so editing ends as canceled instead.
	 */
	@Override
	public boolean stopCellEditing() {
		fireEditingCanceled();
		return true;
	}

	private static final long serialVersionUID = 1L;

	private final Map<Question, GUIQuestion> guiQuestionCache;

}
