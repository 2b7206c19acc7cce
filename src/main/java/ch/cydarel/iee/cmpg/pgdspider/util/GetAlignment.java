package ch.cydarel.iee.cmpg.pgdspider.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads aligned SAM records and lays the reads of a reference sequence (contig) out in one common
 * column frame: column p + (number of insertion columns up to p) holds reference position p, and
 * every insertion found in any read gets its own columns, which reads without that insertion fill
 * with '-'. Deletions and skipped regions become '-', soft clipped bases are dropped.
 */
public class GetAlignment {

	private File samFile;

	private StreamScanner samScanner;

	/**
	 * @param samFile
	 *            SAM file, read and closed by parse()
	 */
	public GetAlignment(File samFile) {
		this.samFile = samFile;
	}

	/**
	 * @param samScanner
	 *            SAM input; parse() reads it to its end but does not close it
	 */
	public GetAlignment(StreamScanner samScanner) {
		this.samScanner = samScanner;
	}

	/**
	 * Groups the records by reference sequence name (RNAME), in order of first appearance. Header
	 * lines and unmapped records (flag 4, RNAME "*", CIGAR "*" or no sequence) are skipped.
	 * 
	 * @return contig -&gt; SAM record lines; empty if there is no mapped record or no SAM file
	 */
	public LinkedHashMap<String, ArrayList<String>> parse() throws IOException {
		LinkedHashMap<String, ArrayList<String>> contigMap = new LinkedHashMap<String, ArrayList<String>>();
		String line;
		if (samScanner != null) {
			while ((line = samScanner.nextNotEmptyLine()) != null) {
				addRecord(contigMap, line);
			}
		} else if (samFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(samFile))) {
				while ((line = reader.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						addRecord(contigMap, line.trim());
					}
				}
			}
		}
		return contigMap;
	}

	private void addRecord(LinkedHashMap<String, ArrayList<String>> contigMap, String line) {
		if (line.startsWith("@")) {
			return;
		}
		String[] items = line.split("\t");
		if (((Integer.parseInt(items[1]) & 4) != 0) || items[2].equals("*") || items[5].equals("*")
				|| items[9].equals("*")) {
			return;
		}
		ArrayList<String> records = contigMap.get(items[2]);
		if (records == null) {
			records = new ArrayList<String>();
			contigMap.put(items[2], records);
		}
		records.add(line);
	}

	/**
	 * Aligns the reads of one contig.
	 * 
	 * @param contigRecords
	 *            SAM record lines of the contig, as returned by parse()
	 * @param refSequence
	 *            reference sequence of the contig, used for '=' in the read sequences
	 * @return read group -&gt; reads as {name, first column, aligned sequence, quality}; the
	 *         quality ("*" if none) covers the read bases without soft clips and gaps. Reads
	 *         without RG tag belong to "ind_1".
	 */
	public LinkedHashMap<String, ArrayList<String[]>> getAlignment(ArrayList<String> contigRecords,
			String refSequence) {
		// longest insertion before each reference position
		TreeMap<Long, Integer> insertionMap = new TreeMap<Long, Integer>();
		for (String record : contigRecords) {
			String[] items = record.split("\t");
			long refPos = Long.parseLong(items[3]);
			int insertion = 0;
			for (int[] operation : parseCigar(items[5])) {
				char code = (char) operation[0];
				int count = operation[1];
				if (code == 'I') {
					insertion += count;
				} else if (consumesReference(code)) {
					putInsertion(insertionMap, refPos, insertion);
					insertion = 0;
					refPos += count;
				}
			}
			putInsertion(insertionMap, refPos, insertion);
		}
		// number of insertion columns up to and including the insertion before each position
		TreeMap<Long, Long> shiftMap = new TreeMap<Long, Long>();
		long shift = 0;
		for (Map.Entry<Long, Integer> entry : insertionMap.entrySet()) {
			shift += entry.getValue();
			shiftMap.put(entry.getKey(), shift);
		}

		LinkedHashMap<String, ArrayList<String[]>> rgMap = new LinkedHashMap<String, ArrayList<String[]>>();
		for (String record : contigRecords) {
			String[] items = record.split("\t");
			String read = items[9];
			boolean hasQuality = !items[10].equals("*");
			StringBuilder sequence = new StringBuilder();
			StringBuilder quality = new StringBuilder();
			long refPos = Long.parseLong(items[3]);
			long start = -1;
			int readIndex = 0;
			int insertion = 0;
			for (int[] operation : parseCigar(items[5])) {
				char code = (char) operation[0];
				int count = operation[1];
				if (code == 'S') {
					readIndex += count;
				} else if (code == 'I') {
					if (start < 0) {
						start = column(shiftMap, refPos) - getInsertion(insertionMap, refPos);
					}
					sequence.append(read, readIndex, readIndex + count);
					if (hasQuality) {
						quality.append(items[10], readIndex, readIndex + count);
					}
					readIndex += count;
					insertion += count;
				} else if (consumesReference(code)) {
					for (int i = 0; i < count; i++) {
						// fill the insertion columns of other reads before this position
						if (start < 0) {
							start = column(shiftMap, refPos);
						} else {
							for (int j = insertion; j < getInsertion(insertionMap, refPos); j++) {
								sequence.append('-');
							}
						}
						insertion = 0;
						if ((code == 'D') || (code == 'N')) {
							sequence.append('-');
						} else {
							char base = read.charAt(readIndex);
							if ((base == '=') || (code == '=')) {
								base = ((refPos > 0) && (refPos <= refSequence.length()))
										? refSequence.charAt((int) refPos - 1) : 'N';
							}
							sequence.append(base);
							if (hasQuality) {
								quality.append(items[10].charAt(readIndex));
							}
							readIndex++;
						}
						refPos++;
					}
				}
			}
			if (start < 0) {
				// no aligned base
				continue;
			}

			String rgName = "ind_1";
			for (int i = 11; i < items.length; i++) {
				if (items[i].startsWith("RG")) {
					rgName = items[i].substring(items[i].lastIndexOf(":") + 1);
					break;
				}
			}
			ArrayList<String[]> reads = rgMap.get(rgName);
			if (reads == null) {
				reads = new ArrayList<String[]>();
				rgMap.put(rgName, reads);
			}
			reads.add(new String[] { items[0], String.valueOf(start), sequence.toString().toUpperCase(),
					hasQuality ? quality.toString() : "*" });
		}
		return rgMap;
	}

	/**
	 * @return the CIGAR operations as {code, count}, e.g. "5S10=" gives {S, 5}, {=, 10}
	 */
	private ArrayList<int[]> parseCigar(String cigar) {
		ArrayList<int[]> operations = new ArrayList<int[]>();
		int count = 0;
		for (char c : cigar.toCharArray()) {
			if (Character.isDigit(c)) {
				count = count * 10 + (c - '0');
			} else {
				operations.add(new int[] { c, count });
				count = 0;
			}
		}
		return operations;
	}

	private boolean consumesReference(char code) {
		return (code == 'M') || (code == '=') || (code == 'X') || (code == 'D') || (code == 'N');
	}

	private void putInsertion(TreeMap<Long, Integer> insertionMap, long refPos, int insertion) {
		if (insertion > getInsertion(insertionMap, refPos)) {
			insertionMap.put(refPos, insertion);
		}
	}

	private int getInsertion(TreeMap<Long, Integer> insertionMap, long refPos) {
		Integer insertion = insertionMap.get(refPos);
		return (insertion == null) ? 0 : insertion;
	}

	/**
	 * @return the column of a reference position in the common frame
	 */
	private long column(TreeMap<Long, Long> shiftMap, long refPos) {
		Map.Entry<Long, Long> entry = shiftMap.floorEntry(refPos);
		return refPos + ((entry == null) ? 0 : entry.getValue());
	}
}
