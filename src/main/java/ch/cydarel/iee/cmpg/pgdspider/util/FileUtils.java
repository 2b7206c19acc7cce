package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File name and stream helpers.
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

	/**
	 * Reads the stream to its end: available() and a single read may give less than the whole
	 * file.
	 *
	 * @param sizeHint the expected byte count
	 * @return the bytes read, decoded with the platform default charset
	 */
	public static String readToEnd(InputStream inputStream, int sizeHint) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(sizeHint);
		byte[] chunk = new byte[8192];
		int count;
		while ((count = inputStream.read(chunk)) != -1) {
			buffer.write(chunk, 0, count);
		}
		return buffer.toString();
	}
}
