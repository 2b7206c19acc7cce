package ch.cydarel.iee.cmpg.pgdspider.gui.question;

import ch.cydarel.iee.cmpg.pgdspider.model.question.Question;

import java.util.Map;

/**
 * Creates the widget matching a question's type.
 */
public final class GUIQuestionFactory {

	private GUIQuestionFactory()
	{
	}

	/**
	 * Returns the cached widget of the question, or creates one, builds its component (so that
	 * saveAnswer() works on every cached widget) and caches it. Never returns null.
	 */
	public static GUIQuestion getGUIQuestion(final Question q, final Map<Question, GUIQuestion> cache)
	{
		GUIQuestion gq = cache.get(q);
		if (gq != null)
		{
			return gq;
		}
		switch (q.getQuestionType())
		{
		case SELECT:
			gq = new GUISelectQuestionImpl(q);
			break;
		case SELECTDATATYPE:
			gq = new GUISelectDataTypeQuestionImpl(q);
			break;
		case TEXT:
			gq = new GUITextQuestionImpl(q);
			break;
		case BOOLEAN:
			gq = new GUIBooleanQuestionImpl(q);
			break;
		case IN_FILE:
		case OUT_FILE:
			gq = new GUIFileQuestionImpl(q);
			break;
		default:
			throw new IllegalArgumentException("Question type not supported: " + q.getQuestionType());
		}
		gq.getComponent();
		cache.put(q, gq);
		return gq;
	}
}
