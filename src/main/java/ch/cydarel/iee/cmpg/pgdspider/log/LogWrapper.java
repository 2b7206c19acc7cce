package ch.cydarel.iee.cmpg.pgdspider.log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A wrapper for logging (even) the output on stdout and stderr (used for Java libraries)
 */
public class LogWrapper extends OutputStream {
	private LogListener logListener;
	private String output;
	char ch;

	/**
	 * constructor
	 */
	public LogWrapper() {
		logListener = null;
		
		output = "";
		// From construction on, both stdout and stderr are routed through this stream, so all
		// later console output reaches the listener.
		System.setOut(new PrintStream(this));
		System.setErr(new PrintStream(this));
	}

	/**
	 * collects the output and passes each completed line to the log listener
	 */
	@Override
	public void write(int b) throws IOException {
		ch = (char) b;
		output += ch;
		// Text is buffered until a newline. While no listener is set it keeps accumulating, and it
		// is passed on in one piece with the first line after a listener is registered.
		if (logListener != null && ch == '\n') {
			logListener.logChanged(output);
			output = "";
		}
	}

	/**
	 * sets a log listener
	 */
	public void setLogListener(LogListener listener) {
		logListener = listener;
	}
}
