package ch.cydarel.iee.cmpg.pgdspider.model.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown by a parser when the input cannot be read. Its message is shown to the user.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<ExceptionMessage> exceptionMessages = new ArrayList<ExceptionMessage>();

	public ParseException(String message) {
		super(message);
		exceptionMessages.add(new ExceptionMessage("Parse Error", message));
	}

	public boolean hasExceptionMessages() {
		return !exceptionMessages.isEmpty();
	}

	public List<ExceptionMessage> getExceptionMessages() {
		return exceptionMessages;
	}
}
