package ch.cydarel.iee.cmpg.pgdspider.model.exception;

/**
 * Thrown by a writer when the output cannot be written.
 */
public class ConvertException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConvertException(Throwable cause) {
		super(cause);
	}
}
