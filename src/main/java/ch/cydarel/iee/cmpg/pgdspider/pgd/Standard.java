/*
 * Wraps a per-locus map of allele strings; the constructor, getter and setter pass the same map
 * reference through, so changes made through either side show up in both.
 */
package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Class for standard alleles data.
 */
public class Standard {
    LinkedHashMap<Locus, ArrayList<String>> data;

    public Standard(LinkedHashMap<Locus, ArrayList<String>> data) {
        this.data = data;
    }

    public LinkedHashMap<Locus, ArrayList<String>> getData() {
        return this.data;
    }

    public void setData(LinkedHashMap<Locus, ArrayList<String>> data) {
        this.data = data;
    }
}
