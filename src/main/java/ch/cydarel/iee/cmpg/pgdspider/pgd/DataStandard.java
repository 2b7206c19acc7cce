package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

/**
 * Class for storing standard data.
 */
public class DataStandard {
    /**
     * Values in insertion order, stored as given with no conversion or check.
     */
    public ArrayList<String> data;

    /**
     * Constructor
     */
    public DataStandard() {
        this.data = new ArrayList<>();
    }

    /**
     * Adds string to the data ArrayList.
     *
     * @param value
     *            data to be added
     */
    public void addData(String value) {
        this.data.add(value);
    }

}
