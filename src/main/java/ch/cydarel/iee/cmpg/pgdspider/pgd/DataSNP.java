package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

/**
 * Class for storing SNP data.
 */
public class DataSNP {
    /**
     * One allele string per entry; only its first character is read when converting to digits.
     */
    public ArrayList<String> data;
    // True, if DataSNP are in integer representation, false in (A/a, T/t, C/c, G/g, -) representation
    public boolean isDigit;
    // True, is data are gamete phased, default is false (individual phase)
    public boolean isPhased;

    /**
     * Constructor
     *
     * @param isDigit
     *            is DataSNP in digit representation
     */
    public DataSNP(boolean isDigit) {
        this.data = new ArrayList<>();
        this.isDigit = isDigit;
        this.isPhased = false;
    }

    public DataSNP(boolean isDigit, boolean isPhased) {
        this.data = new ArrayList<>();
        this.isDigit = isDigit;
        this.isPhased = isPhased;
    }

    /**
     * Adds a character to the data ArrayList.
     *
     * @param value
     *            Character to be added
     */
    public void addData(String value) {
        this.data.add(value);
    }

    /**
     * Converts the SNP data from character based to integer numbers.
     *
     * @param codeA Character code for A
     * @param codeT Character code for T
     * @param codeC Character code for C
     * @param codeG Character code for G
     * @param codeMissing Character code for missing dada
     */
    public void convertToInt(String codeA, String codeT, String codeC, String codeG, String codeMissing) {
        if (!this.isDigit) {
            char base;
            for (int i = 0; i < this.data.size(); i++) {
                // Only the first character decides the base, and an empty string throws here.
                base = this.data.get(i).charAt(0);
                if (base == 'A' || base == 'a') {
                    this.data.set(i, codeA);
                } else if (base == 'T' || base == 't') {
                    this.data.set(i, codeT);
                } else if (base == 'C' || base == 'c') {
                    this.data.set(i, codeC);
                } else if (base == 'G' || base == 'g') {
                    this.data.set(i, codeG);
                } else {
                    // Any other character, such as a gap or N, becomes the missing code.
                    this.data.set(i, codeMissing);
                }
            }
            // Set only after every entry is converted, and the guard above makes a second call do
            // nothing.
            this.isDigit = true;
        }
    }

    /**
     * Converts the SNP data from character based to integer numbers.
     *
     * @param codes Character codes for ATCG
     * @param codeMissing Character code for missing dada
     */
    public void convertToInt(String[] codes, String codeMissing) {
        if (!this.isDigit) {
            char base;
            for (int i = 0; i < this.data.size(); i++) {
                base = this.data.get(i).charAt(0);
                if (base == 'A' || base == 'a') {
                    // codes must hold at least four entries in A, T, C, G order; a shorter array
                    // throws here.
                    this.data.set(i, codes[0]);
                } else if (base == 'T' || base == 't') {
                    this.data.set(i, codes[1]);
                } else if (base == 'C' || base == 'c') {
                    this.data.set(i, codes[2]);
                } else if (base == 'G' || base == 'g') {
                    this.data.set(i, codes[3]);
                } else {
                    this.data.set(i, codeMissing);
                }
            }
            this.isDigit = true;
        }
    }

    /**
     * Converts the SNP data from integer numbers to character based.
     *
     * @param codeA Character code for A
     * @param codeT Character code for T
     * @param codeC Character code for C
     * @param codeG Character code for G
     * @param codeMissing Character code for missing dada
     */
    public void convertToChar(String codeA, String codeT, String codeC, String codeG, String codeMissing) {
        if (this.isDigit) {
            String base;
            for (int i = 0; i < this.data.size(); i++) {
                base = this.data.get(i);
                // Codes are tested in A, T, C, G order, so if two codes are equal the first one
                // wins.
                if (base.equals(codeA)) {
                    this.data.set(i, "A");
                } else if (base.equals(codeT)) {
                    this.data.set(i, "T");
                } else if (base.equals(codeC)) {
                    this.data.set(i, "C");
                } else if (base.equals(codeG)) {
                    this.data.set(i, "G");
                } else {
                    // Unmatched values become codeMissing itself, so the result can mix base
                    // letters with that code.
                    this.data.set(i, codeMissing);
                }
            }
            this.isDigit = false;
        }
    }

    /**
     * Converts the SNP data from integer numbers to character based.
     *
     * @param codes Character codes for ATCG
     * @param codeMissing Character code for missing dada
     */
    public void convertToChar(String[] codes, String codeMissing) {
        if (this.isDigit) {
            String base;
            for (int i = 0; i < this.data.size(); i++) {
                base = this.data.get(i);
                if (base.equals(codes[0])) {
                    this.data.set(i, "A");
                } else if (base.equals(codes[1])) {
                    this.data.set(i, "T");
                } else if (base.equals(codes[2])) {
                    this.data.set(i, "C");
                } else if (base.equals(codes[3])) {
                    this.data.set(i, "G");
                } else {
                    this.data.set(i, codeMissing);
                }
            }
            this.isDigit = false;
        }
    }

    /**
     * Sets IsDigit to isDigit.
     *
     * @param isDigit
     */
    public void setIsDigit(boolean isDigit) {
        // Changes only the flag and never the data, so it must match the form the data is already
        // in.
        this.isDigit = isDigit;
    }

    /**
     * Sets IsPhased to isPhased.
     *
     * @param isPhased
     */
    public void setIsPhased(boolean isPhased) {
        this.isPhased = isPhased;
    }
}
