package ch.cydarel.iee.cmpg.pgdspider.gui.fileviewer;

import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import java.awt.Dialog;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A window showing the content of a text file, read-only.
 * It shows itself on creation and is disposed when closed.
 * Large files are shown up to MAX_CHARS characters only.
 */
public class FileViewer extends JFrame {

	private static final long serialVersionUID = 1L;

	// The logger for logging debug messages, warnings and errors
	private final Logger log = LogManager.getLogger(getClass().getName());

	// The maximal number of characters shown
	private static final int MAX_CHARS = 2 * 1024 * 1024;

	/**
	 * Shows the given file.
	 *
	 * @param file The file to show.
	 */
	public FileViewer(File file) {
		this(toURL(file), file == null ? null : file.getName());
	}

	/**
	 * Shows the file at the given location, e.g. a help file on the classpath.
	 *
	 * @param url The location of the file to show.
	 */
	public FileViewer(URL url) {
		this(url, url == null ? null : nameOf(url));
	}

	/**
	 * Reads the file and shows it; shows an error message if it cannot be read.
	 *
	 * @param url The location of the file to show.
	 * @param name The file name used as window title.
	 */
	private FileViewer(URL url, String name) {
		String text;
		try {
			text = read(url);
		} catch (IOException e) {
			String message = "Unable to read file" + (name == null ? "" : " " + name) + "!";
			log.error(message + " " + e.getMessage());
			JOptionPane.showMessageDialog(null, message, "ERROR", JOptionPane.ERROR_MESSAGE);
			dispose();
			return;
		}

		setTitle(name);
		setIconImage(Resource.getImage("spider48.png"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JTextArea textArea = new JTextArea(text);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		textArea.setEditable(false);
		textArea.setCaretPosition(0);
		getContentPane().add(new JScrollPane(textArea));

		setSize(800, 600);
		setLocationRelativeTo(null);
		// not blocked by a modal window such as the SPID editor, from which help is opened too
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setVisible(true);
	}

	/**
	 * Reads the text at the given location, up to MAX_CHARS characters.
	 *
	 * @param url The location of the text.
	 * @return The text, with a note at the end if it was truncated.
	 * @throws IOException If the location is null or cannot be read.
	 */
	private static String read(URL url) throws IOException {
		if (url == null) {
			throw new IOException("file not found");
		}
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			char[] buffer = new char[8192];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				if (text.length() + n > MAX_CHARS) {
					text.append(buffer, 0, MAX_CHARS - text.length());
					text.append("\n\n[... file truncated after " + MAX_CHARS + " characters ...]\n");
					break;
				}
				text.append(buffer, 0, n);
			}
		}
		return text.toString();
	}

	/**
	 * Converts a file into a URL.
	 *
	 * @param file The file.
	 * @return The URL of the file, or null if the file is null or cannot be converted.
	 */
	private static URL toURL(File file) {
		try {
			return file == null ? null : file.toURI().toURL();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the file name part of a URL, e.g. "english.txt".
	 *
	 * @param url The URL.
	 * @return The last part of the path of the URL.
	 */
	private static String nameOf(URL url) {
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
