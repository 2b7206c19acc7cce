package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs external programs such as samtools and bcftools. The command array is passed to the
 * operating system as it is, one element per argument, so paths with spaces need no quoting. All
 * methods wait for the program to end and read its stdout and stderr concurrently, so a program
 * writing much output cannot block.
 */
public class RunCmd {

	private final Logger log = LogManager.getLogger(getClass().getName());

	/** seconds testRun waits for the program before it is stopped */
	private static final int TEST_TIMEOUT = 10;

	/**
	 * Checks that a program can be started. The program runs without arguments; its exit code is
	 * not checked, because samtools and bcftools print their usage and exit with 1 in that case.
	 * 
	 * @param executablePath
	 *            path to the program, or a program name found on the PATH
	 * @return false only if the program could not be started
	 */
	public boolean testRun(String executablePath) {
		Process process;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(executablePath);
			processBuilder.redirectErrorStream(true);
			process = processBuilder.start();
		} catch (IOException e) {
			log.debug("Cannot start " + executablePath + ": " + e.getMessage());
			return false;
		}
		try {
			process.getOutputStream().close();
			Thread outReader = read(process.getInputStream(), null);
			if (!process.waitFor(TEST_TIMEOUT, TimeUnit.SECONDS)) {
				process.destroy();
			}
			outReader.join(1000);
		} catch (IOException e) {
			process.destroy();
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
		}
		return true;
	}

	/**
	 * Runs a command and waits for its end. A non-zero exit code does not throw: it is logged
	 * together with stderr, and the callers detect failures from missing or empty output files.
	 * 
	 * @param command
	 *            the program followed by its arguments
	 * @param outputFile
	 *            file receiving stdout (overwritten), or null to log stdout at debug level
	 * @param log
	 *            logger for stderr and the exit code
	 * @return the exit code of the program
	 * @throws IOException
	 *             if the program cannot be started or the wait is interrupted
	 */
	public int run(String[] command, String outputFile, Logger log) throws IOException {
		log.debug("Run: " + Arrays.toString(command));
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		if (outputFile != null) {
			processBuilder.redirectOutput(new File(outputFile));
		}
		Process process = processBuilder.start();
		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();
		int exitCode = waitFor(process, out, err);
		if (out.length() > 0) {
			log.debug(out.toString().trim());
		}
		if (exitCode != 0) {
			log.error(command[0] + " " + (command.length > 1 ? command[1] + " " : "")
					+ "finished with exit code " + exitCode + ": " + err.toString().trim());
		} else if (err.length() > 0) {
			log.debug(err.toString().trim());
		}
		return exitCode;
	}

	/**
	 * Runs a command, waits for its end and appends its complete stdout and stderr text to the
	 * given builders.
	 * 
	 * @return the exit code of the program
	 * @throws IOException
	 *             if the program cannot be started or the wait is interrupted
	 */
	public int runCollectingOutput(String[] command, StringBuilder out, StringBuilder err) throws IOException {
		Process process = new ProcessBuilder(command).start();
		return waitFor(process, out, err);
	}

	/**
	 * Closes stdin, reads stdout and stderr into the builders and waits for the process to end.
	 */
	private int waitFor(Process process, StringBuilder out, StringBuilder err) throws IOException {
		process.getOutputStream().close();
		Thread outReader = read(process.getInputStream(), out);
		Thread errReader = read(process.getErrorStream(), err);
		try {
			int exitCode = process.waitFor();
			outReader.join();
			errReader.join();
			return exitCode;
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted while waiting for the external program");
		}
	}

	/**
	 * Starts a thread reading a stream to its end; the text is appended to text, or dropped when
	 * text is null. The builder may only be read after the thread has ended.
	 */
	private Thread read(final InputStream stream, final StringBuilder text) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				char[] buffer = new char[8192];
				try (Reader reader = new InputStreamReader(stream)) {
					int count;
					while ((count = reader.read(buffer)) != -1) {
						if (text != null) {
							text.append(buffer, 0, count);
						}
					}
				} catch (IOException e) {
					// the stream ends when the process is destroyed
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
