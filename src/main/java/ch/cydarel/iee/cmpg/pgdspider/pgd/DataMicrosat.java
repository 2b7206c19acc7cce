package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for class to store microsatellite data.
 */
public class DataMicrosat {
    private final Logger log = LogManager.getLogger(this.getClass().getName());
    /**
     * Allele values, either repeat counts or lengths as flagged by numberRepeats; entries equal to
     * the missing code are never scaled.
     */
    public ArrayList<Integer> data;
    /**
     * Tells which unit data is in; each convert method flips it only after converting, so a second
     * call does nothing.
     */
    public boolean numberRepeats;

    /**
     * Constructor.
     */
    public DataMicrosat(boolean numberRepeats) {
        data = new ArrayList<>();
        this.numberRepeats = numberRepeats;
    }

    /**
     * Adds data to the data ArrayList.
     *
     * @param value
     *            data to be added
     */
    public void addData(Integer value) {
        data.add(value);
    }

    /**
     * Converts the microsat data from number of repeats to length.
     *
     * @param locus
     *            Locus for which the data is converted
     * @param missing
     *            Missing data value for a microsat data point
     */
    public void convertToLength(Locus locus, int missing) {
        if (numberRepeats) {
            // A repeat size of 0 means unknown; data and flag are then left unchanged and only a
            // warning is logged.
            if (locus.getRepeatSize() != 0) {
                for (int i = 0; i < data.size(); i++) {
                    int oneData = data.get(i);
                    if (oneData != missing) {
                        // Example: 12 repeats with repeat size 2 gives length 24.
                        data.set(i, oneData * locus.getRepeatSize());
                    }
                }
                numberRepeats = false;
            } else {
                log.warn("Locus " + locus.name + ": repeat size unknown");
            }
        }
    }

    /**
     * Converts the microsat data from length to number of repeats.
     *
     * @param locus
     *            Locus for which the data is converted
     * @param missing
     *            Missing data value for a microsat data point
     */
    public void convertToNumber(Locus locus, int missing) {
        if (!numberRepeats) {
            if (locus.getRepeatSize() != 0) {
                for (int i = 0; i < data.size(); i++) {
                    int oneData = data.get(i);
                    if (oneData != missing) {
                        // Integer division drops any remainder, e.g. length 25 with repeat size 2
                        // gives 12 repeats, which converts back to 24.
                        data.set(i, oneData / locus.getRepeatSize());
                    }
                }
                numberRepeats = true;
            } else {
                log.warn("Locus " + locus.name + ": repeat size unknown");
            }
        }
    }
}
