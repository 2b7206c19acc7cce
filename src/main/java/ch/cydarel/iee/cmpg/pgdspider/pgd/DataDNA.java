package ch.cydarel.iee.cmpg.pgdspider.pgd;

import ch.cydarel.iee.cmpg.pgdspider.util.AlignmentBuilder;

import java.util.ArrayList;

/**
 * Class for storing DNA data.
 */
public class DataDNA {
    /**
     * Holds one sequence per entry; makeHaploid replaces all entries with a single consensus
     * sequence built from them.
     */
    public ArrayList<StringBuilder> data;

    public DataDNA() {
        data = new ArrayList<>();
    }

    /**
     * Adds data to the data ArrayList.
     *
     * @param value
     *            data to be added
     */
    public void addData(StringBuilder value) {
        // The builder itself is stored, not a copy, so later edits to it by the caller change this
        // data.
        data.add(value);
    }

    /**
     * Make DNA data haploid, converting to ambiguity IUPAC codes.
     *
     * @param missingSymbol
     *            symbol for missing data
     */
    public void makeHaploid(char missingSymbol) {
        // Convert data to an alignment
        AlignmentBuilder alignmentBuilder = new AlignmentBuilder(missingSymbol, data);

        // Make consensus-sequence
        StringBuilder consensus = alignmentBuilder.getAmbiguityConsensus(true);

        // Clear data
        data.clear();

        // Set data
        data.add(consensus);
    }
}
