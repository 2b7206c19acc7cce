/*
 * Tree for question nodes with a hidden root. Rows are sized by their components (row height 0),
 * cells are editable, and collapse requests are ignored so expanded rows stay open.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class QuestionTreeComponent extends JTree {
	
	public QuestionTreeComponent(QuestionNode root) {
		super(root);
		
		setOpaque(false);
		setRowHeight(0);
		setRootVisible(false);
		setShowsRootHandles(false);
		setEditable(true);
		
	}
	
	@Override
	public void collapseRow(int row) {
		return;
	}
	
	@Override
	public void collapsePath(TreePath path) {
		return;
	}
	
	private static final long serialVersionUID = 2581891676111324642L;

}
