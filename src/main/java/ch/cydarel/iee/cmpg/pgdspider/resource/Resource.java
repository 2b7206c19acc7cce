package ch.cydarel.iee.cmpg.pgdspider.resource;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives access to the images, language files and help files bundled with PGDSpider.
 * <br>
 * All resources are loaded from the classpath, relative to this package:
 * images from "images/", language files from "lang/" and help files from "help/".
 */
public class Resource {

	// The logger for logging warnings and errors
	private static final Logger log = LogManager.getLogger(Resource.class.getName());

	// The folders holding the resources, relative to this package
	private static final String IMAGE_FOLDER = "images/";
	private static final String LANGUAGE_FOLDER = "lang/";
	private static final String HELP_FOLDER = "help/";

	// The file name extensions of the language and help files
	private static final String LANGUAGE_SUFFIX = ".xml";
	private static final String HELP_SUFFIX = ".txt";

	// The help file used when none exists for the requested language
	private static final String DEFAULT_HELP_LANGUAGE = "english";

	/**
	 * Not to be instantiated; all methods are static.
	 */
	private Resource() {
	}

	/**
	 * Returns the image with the given file name, e.g. "spider48.png".
	 *
	 * @param name The file name of the image.
	 * @return The image, or null if it does not exist.
	 */
	public static Image getImage(String name) {
		ImageIcon icon = getImageIcon(name);
		return icon == null ? null : icon.getImage();
	}

	/**
	 * Returns the icon with the given file name, e.g. "open16.png".
	 *
	 * @param name The file name of the icon.
	 * @return The icon, or null if it does not exist.
	 */
	public static Icon getIcon(String name) {
		return getImageIcon(name);
	}

	/**
	 * Returns the language file with the given name, e.g. "english", or the list of languages
	 * ("languages"). Both are Properties XML files.
	 *
	 * @param name The name of the language file.
	 * @return An open stream on the language file; never null.
	 * @throws IOException If the language file does not exist.
	 */
	public static InputStream getLanguageFile(String name) throws IOException {
		String path = LANGUAGE_FOLDER + name + LANGUAGE_SUFFIX;
		InputStream in = Resource.class.getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException("Language file not found: " + path);
		}
		return in;
	}

	/**
	 * Returns the help file for the given language, e.g. "english".
	 * If there is no help file for that language, the English help file is returned.
	 *
	 * @param language The lower-case name of the language.
	 * @return The location of the help file, or null if not even the English one exists.
	 */
	public static URL getHelpFile(String language) {
		URL url = Resource.class.getResource(HELP_FOLDER + language + HELP_SUFFIX);
		if (url == null) {
			log.warn("No help file for language " + language + ", using " + DEFAULT_HELP_LANGUAGE + ".");
			url = Resource.class.getResource(HELP_FOLDER + DEFAULT_HELP_LANGUAGE + HELP_SUFFIX);
		}
		return url;
	}

	/**
	 * Loads the image with the given file name.
	 *
	 * @param name The file name of the image.
	 * @return The loaded image, or null if it does not exist.
	 */
	private static ImageIcon getImageIcon(String name) {
		URL url = Resource.class.getResource(IMAGE_FOLDER + name);
		if (url == null) {
			log.error("Image not found: " + name);
			return null;
		}
		return new ImageIcon(url);
	}
}
