package ch.cydarel.iee.cmpg.pgdspider.model.exception;

import javax.swing.JOptionPane;

/**
 * A message about an error, to be shown to the user.
 */
public class ExceptionMessage {

	private final String title;
	private final String message;

	public ExceptionMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return the JOptionPane message type
	 */
	public int getMessageType() {
		return JOptionPane.ERROR_MESSAGE;
	}
}
