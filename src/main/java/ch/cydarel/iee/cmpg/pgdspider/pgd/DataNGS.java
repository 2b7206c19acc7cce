package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

/**
 * Class for NGS data (list of reads)
 */
public class DataNGS {
    /**
     * Reads in the order they were added; duplicates are kept.
     */
    public ArrayList<Read> data;

    public DataNGS() {
        this.data = new ArrayList<>();
    }

    /**
     * Adds a read to the data ArrayList.
     *
     * @param value
     *            Read object to be added
     */
    public void addData(Read value) {
        data.add(value);
    }
}
