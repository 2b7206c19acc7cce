package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads FASTA files and formats sequences as FASTA lines.
 */
public class ReadFasta {

	/** number of sequence characters per line written by breakLines */
	private static final int LINE_WIDTH = 70;

	private static final String NEWLINE = System.getProperties().getProperty("line.separator");

	/**
	 * Reads all sequences of a FASTA file. Sequence lines are joined with all whitespace removed.
	 * 
	 * @param file
	 *            FASTA file
	 * @param removeMarker
	 *            true: keys without the leading "&gt;"; false: keys keep it, e.g. "&gt;chr1"
	 * @param firstWord
	 *            true: the name ends at the first whitespace, as samtools names the reference
	 *            sequences; false: the whole header line is the name
	 * @return name -&gt; sequence, in file order
	 * @throws IOException
	 *             if the file cannot be read
	 */
	public HashMap<String, String> readFastaFile(File file, boolean removeMarker, boolean firstWord)
			throws IOException {
		LinkedHashMap<String, String> fastaMap = new LinkedHashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String name = null;
			StringBuilder seq = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(">")) {
					if (name != null) {
						fastaMap.put(name, seq.toString());
					}
					name = line.substring(1).trim();
					if (firstWord && !name.equals("")) {
						name = name.split("\\s+")[0];
					}
					if (!removeMarker) {
						name = ">" + name;
					}
					seq = new StringBuilder();
				} else if (name != null) {
					seq.append(line.replaceAll("\\s+", ""));
				}
			}
			if (name != null) {
				fastaMap.put(name, seq.toString());
			}
		}
		return fastaMap;
	}

	/**
	 * Breaks a sequence into lines of 70 characters, separated by the platform line separator.
	 * The last line has no line separator.
	 */
	public String breakLines(String seq) {
		StringBuilder lines = new StringBuilder(seq.length() + seq.length() / LINE_WIDTH * 2);
		for (int i = 0; i < seq.length(); i += LINE_WIDTH) {
			if (i > 0) {
				lines.append(NEWLINE);
			}
			lines.append(seq, i, Math.min(i + LINE_WIDTH, seq.length()));
		}
		return lines.toString();
	}
}
