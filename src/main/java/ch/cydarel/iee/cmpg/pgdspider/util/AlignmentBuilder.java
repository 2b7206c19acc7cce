package ch.cydarel.iee.cmpg.pgdspider.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Treats a list of sequences as an alignment, where character i of every sequence belongs to
 * column i, and builds consensus sequences from it. Shorter sequences count as missing data
 * after their end, so a consensus is as long as the longest sequence. The given sequences are
 * not changed.
 * 
 * The missing symbol, 'N', '?' and ' ' (padding) all count as missing data.
 */
public class AlignmentBuilder {

	/**
	 * IUPAC code of a set of bases, indexed by the set as bit mask (A=1, C=2, G=4, T=8).
	 */
	private static final String IUPAC_CODES = "?ACMGRSVTWYHKDBN";

	private final char missingSymbol;

	private final ArrayList<String> sequences = new ArrayList<String>();

	/** length of the longest sequence */
	private int length = 0;

	public AlignmentBuilder(char missingSymbol, ArrayList<StringBuilder> sequences) {
		this.missingSymbol = missingSymbol;
		for (StringBuilder seq : sequences) {
			add(seq.toString());
		}
	}

	public AlignmentBuilder(ArrayList<String> sequences, char missingSymbol) {
		this.missingSymbol = missingSymbol;
		for (String seq : sequences) {
			add(seq);
		}
	}

	private void add(String seq) {
		sequences.add(seq);
		length = Math.max(length, seq.length());
	}

	/**
	 * Consensus with IUPAC ambiguity codes (upper case): per column the union of the bases seen,
	 * e.g. A and G give R, and R and C give V. A column whose characters are all equal gives that
	 * character, so gaps pass through. A column without any information, or mixing bases with
	 * other characters (gaps, digits), gives the missing symbol.
	 * 
	 * @param ignoreMissing
	 *            true: missing data in some sequences is ignored; false: any missing data in a
	 *            column gives the missing symbol
	 */
	public StringBuilder getAmbiguityConsensus(boolean ignoreMissing) {
		StringBuilder consensus = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char first = 0;
			boolean allEqual = true;
			boolean allBases = true;
			boolean anyMissing = false;
			int bases = 0;
			for (String seq : sequences) {
				char c = (i < seq.length()) ? seq.charAt(i) : missingSymbol;
				if (isMissing(c)) {
					anyMissing = true;
					continue;
				}
				c = Character.toUpperCase(c);
				if (first == 0) {
					first = c;
				} else if (c != first) {
					allEqual = false;
				}
				int baseSet = baseSet(c);
				if (baseSet == 0) {
					allBases = false;
				}
				bases |= baseSet;
			}
			if ((first == 0) || (anyMissing && !ignoreMissing)) {
				consensus.append(missingSymbol);
			} else if (allEqual) {
				consensus.append(first);
			} else if (allBases) {
				consensus.append(IUPAC_CODES.charAt(bases));
			} else {
				consensus.append(missingSymbol);
			}
		}
		return consensus;
	}

	/**
	 * Consensus without ambiguity codes (upper case): per column the most frequent character
	 * other than missing data. Gaps ('-') count like bases, but a base wins a tie with a gap;
	 * other ties go to the character first in alphabetical order (A, C, G, T). A column without
	 * any information gives 'N'.
	 */
	public StringBuilder getConsensus() {
		StringBuilder consensus = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			LinkedHashMap<Character, Integer> counts = new LinkedHashMap<Character, Integer>();
			for (String seq : sequences) {
				if ((i < seq.length()) && !isMissing(seq.charAt(i))) {
					Character c = Character.toUpperCase(seq.charAt(i));
					Integer count = counts.get(c);
					counts.put(c, (count == null) ? 1 : count + 1);
				}
			}
			char best = 'N';
			int bestCount = 0;
			for (Map.Entry<Character, Integer> entry : counts.entrySet()) {
				char c = entry.getKey();
				int count = entry.getValue();
				if ((count > bestCount) || ((count == bestCount)
						&& ((best == '-') || ((c != '-') && (c < best))))) {
					best = c;
					bestCount = count;
				}
			}
			consensus.append(best);
		}
		return consensus;
	}

	private boolean isMissing(char c) {
		return (c == missingSymbol) || (c == 'N') || (c == 'n') || (c == '?') || (c == ' ');
	}

	/**
	 * @return the bases of an IUPAC nucleotide code as bit mask, 0 for other characters
	 */
	private static int baseSet(char c) {
		if (c == 'U') {
			return 8;
		}
		int index = IUPAC_CODES.indexOf(c);
		return (index > 0) ? index : 0;
	}
}
