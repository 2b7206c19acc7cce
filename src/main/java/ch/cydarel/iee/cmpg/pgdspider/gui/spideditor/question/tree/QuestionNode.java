/*
 * Node of the question tree; each node may hold a Question and keeps its children in a list. That
 * list is re-sorted with QuestionNodeComparator after every insertion or replacement, so child
 * order follows the questions' sort order. The TreeNode methods delegate to the list-based
 * accessors, and getNodeByQuestion searches the subtree depth-first by question id.
 */
package ch.cydarel.iee.cmpg.pgdspider.gui.spideditor.question.tree;

import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class QuestionNode implements TreeNode {

	public QuestionNode(QuestionNode parent) {
		this.parent = parent;
	}
	
	public QuestionNode(QuestionNode parent, Question question) {
		this.question = question;
		this.parent = parent;
	}
	
	public void setQuestion(Question question) {
		this.question = question;   
	}
	
	/**
	 * Copies the given nodes into the existing list without changing their parents; setQuestions,
	 * by contrast, makes this node the parent of the nodes it creates.
	 */
	public void setChilds(List<QuestionNode> newChilds) {
		this.childs.clear();
		this.childs.addAll(newChilds);
		Collections.sort(childs, new QuestionNodeComparator());
	}
	
	public void setQuestions(List<Question> newQuestions) {
		this.childs.clear();
		for (Question q : newQuestions) {
			this.childs.add(new QuestionNode(this, q));
		}
		Collections.sort(childs, new QuestionNodeComparator());
	}
	
	public void addChild(QuestionNode child) {
		this.childs.add(child);
		Collections.sort(childs, new QuestionNodeComparator());
	}
	
	public void addQuestion(Question question) {
		this.childs.add(new QuestionNode(this, question));
		Collections.sort(childs, new QuestionNodeComparator());
	}
	
	public void clearChilds() {
		childs.clear();
	}
	
	public boolean isLeaf() {
		return childs.isEmpty();
	}
	
	public Question getQuestion() {
		return this.question;
	}
	
	public int getChildCount() {
		return childs.size();
	}
	
	public QuestionNode getChild(int index) {
		// Out-of-range indexes return null instead of throwing, and getChildAt inherits this
		// behaviour.
		if (index >= 0 && index < childs.size()) {
			return childs.get(index);
		} else {
			return null;
		}
	}
	
	public int indexOfChild(Object child) {
		return childs.indexOf(child);
	}
	
	public Enumeration<QuestionNode> children() {
		// Enumerates a copy, so later changes to the children do not affect an enumeration already
		// handed out.
		return new Vector<QuestionNode>(childs).elements();
	}
	
	public boolean getAllowsChildren() {
		return true;
	}
	
	public TreeNode getChildAt(int childIndex) {
		return getChild(childIndex);
	}

	public int getIndex(TreeNode node) {
		return indexOfChild(node);
	}
	
	public TreeNode getParent() {
		return parent;
	}
	
	/**
	 * Searching the tree for a specific node. If found, the node will be returned. Null otherwise.
	 * @param quest
	 * the question of which the node is holding
	 * @return 
	 * node with the searched question 
	 */
	public QuestionNode getNodeByQuestion(Question quest) {
		// Matching is by id, not by identity. A node without a question is skipped, but its
		// children are still searched. The first match in pre-order wins.
		if (question != null && question.getId().equals(quest.getId())) {
			return this;
		}
		for (QuestionNode child : childs) {
			QuestionNode result = child.getNodeByQuestion(quest);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private Question question;
	/**
	 * Every add and set method keeps this list sorted by sort order; clearChilds leaves it empty.
	 */
	private final List<QuestionNode> childs = new ArrayList<QuestionNode>();
	private QuestionNode parent;

}
