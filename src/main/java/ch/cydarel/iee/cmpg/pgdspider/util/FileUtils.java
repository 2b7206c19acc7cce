package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.File;

/**
 * File name helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the part of the file name after the last dot, "" if there is none
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}
}
