package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Concatenates files, e.g. a header file and a data file written separately by a writer.
 */
public class MergeFiles {

	/**
	 * Writes the inputs, in array order and byte for byte, into output. An existing output file
	 * is overwritten. The inputs are left in place; all streams are closed on return.
	 * 
	 * @param output
	 *            merged file
	 * @param inputs
	 *            files to concatenate
	 * @throws IOException
	 *             if an input cannot be read or the output cannot be written
	 */
	public static void mergeFiles(File output, File[] inputs) throws IOException {
		byte[] buffer = new byte[65536];
		try (OutputStream out = new FileOutputStream(output)) {
			for (File input : inputs) {
				try (InputStream in = new FileInputStream(input)) {
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
			}
		}
	}
}
