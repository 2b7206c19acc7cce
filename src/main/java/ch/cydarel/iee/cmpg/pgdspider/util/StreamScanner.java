package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper with a line reading stream reading interface around a specified byte
 * InputStream; should take care of line breaks being counted correctly.
 */
public class StreamScanner {
	
	
	private static Logger log = LogManager.getLogger( StreamScanner.class);
	
	/**
	 * underlying line reader.
	 */
	private final LineNumberReader reader;

	/**
	 * the underlying input stream.
	 */
	private final InputStream inputStream; // -> access to 'available()'

	/**
	 * number of characters assumed for each line break
	 */
	private static final int NUMBER_OF_LINEBREAK_CHARS = 2;

	/**
	 * expected total size of the input
	 */
	private int inputSize;
	
	/**
	 * number of linebreaks that have not yet been counted
	 */
	private int additionalLinebrak;

	/**
	 * effective payload. does not take into account. how many real \n have been
	 * ignored
	 */
	private int payloadBytesRead;

	/**
	 * Constructor.
	 * 
	 * @param stream
	 *            A Java {@link InputStream}.
	 */
	public StreamScanner(final InputStream stream) throws IOException {
		this.inputStream = stream;
		// The total size comes from available() once, at construction; all progress values are
		// relative to it.
		this.inputSize = inputStream.available();
		this.payloadBytesRead = 0;
		this.reader = new LineNumberReader(new InputStreamReader(inputStream));
	}

	/**
	 * Constructor.
	 * 
	 * @param buffer
	 *            A Java {@link String}.
	 */
	public StreamScanner(final String buffer) throws IOException {
		this.inputStream = null;
		// For a String source the size is a count of characters, not bytes.
		this.inputSize = buffer.length();
		this.payloadBytesRead = 0;
		this.reader = new LineNumberReader(new StringReader(buffer));
	}

	/**
	 * @return the next line of (input) data.
	 * @see java.io.BufferedReader#readLine()
	 */
	public String readLine() throws IOException {
		String result = this.reader.readLine();
		this.additionalLinebrak = 0;
		if (result != null) {
			// add line length to affected characters
			this.payloadBytesRead += result.length();
			// Reset on every call, so only the most recent line matters. After an empty line,
			// getBytesRead takes one line break's worth back off.
			this.additionalLinebrak = result.isEmpty() ? NUMBER_OF_LINEBREAK_CHARS : 0;
		}
		return result;
	}

	/**
	 * @return next, non-empty line
	 */
	public String nextLine() throws IOException {
		String result = "";
		// At end of input readLine returns null, which ends the loop, so null is returned.
		// Whitespace-only lines are returned as they are.
		while ("".equals(result)) {
			result = this.readLine();
		}
		return result;
	}

	/**
	 * @return next, non-empty, trimmed line or <tt>null</tt> when there is nothing
	 *         more to read
	 */
	public String nextNotEmptyLine() throws IOException {
		String result = "";
		while (result != null && result.trim().isEmpty()) {
			result = this.readLine();
		}
		if (result != null) {
			return result.trim();
		} else {
			return null;
		}
	}

	/**
	 * free and close all used input sources
	 */
	public void close() {
		try {
			this.reader.close();
		} catch (IOException ioEx) {
			log.warn(ioEx, ioEx);
		}
		// Null when built from a String.
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException ioEx) {
				log.warn( ioEx, ioEx);
			}
		}
	}

	/**
	 * @return assumption about the number of bytes already read. the value will
	 *         be slightly off when the number of read lines is large and when
	 *         then the end-of-file has not been reached
	 */
	public int getBytesRead() {
		// Assumes two-character line breaks. After reading "ab" and "cde" (line number 2): 5 + 2*2
		// - 0 = 9.
		return this.payloadBytesRead + this.reader.getLineNumber() * NUMBER_OF_LINEBREAK_CHARS - this.additionalLinebrak;
	}

	public int getLineNumber() {
		return reader.getLineNumber();
	}

	/**
	 * The consumed input stream can report that it is empty when there is no more
	 * data to read. When there is more data, the percentage value is approximately
	 * the relative portion of data that was already read.
	 * 
	 * @return the approximate percentage as a value between 0.0 (start) and 100.0
	 *         (all data have been read)
	 */
	public float getProgressPercent() {
		float progress;
		// With 9 of 18 bytes read this gives 50.0. The clamps keep the estimate inside 0 to 100
		// when the assumed line breaks overshoot.
		// A size of 0 (empty input, or a stream reporting nothing available) counts as all read.
		progress = inputSize == 0 ? 100.0f : 100.0f * getBytesRead() / inputSize;
		progress = progress < 0.0f ? 0.0f : progress; // negative not allowed
		progress = progress > 100.0f ? 100.0f : progress; // too large number
		return progress;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The stream constructor can throw in available() before reader is assigned, so reader may
		// be null here.
		if (this.reader != null) {
			this.reader.close();
		}
		if (this.inputStream != null) {
			this.inputStream.close();
		}
	}

}
