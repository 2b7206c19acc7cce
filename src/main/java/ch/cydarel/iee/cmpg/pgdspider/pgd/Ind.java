package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.LinkedHashMap;

/**
 * Class for an Individual sample.
 */
public class Ind {
    public String name;
    /**
     * Each map is keyed by the Locus object itself, since Locus defines no equals; insertion order
     * is kept, so loci iterate in the order first added.
     */
    public LinkedHashMap<Locus, DataNGS> indDataNGS;
    public LinkedHashMap<Locus, DataDNA> indDataDNA;
    public LinkedHashMap<Locus, DataStandard> indDataStandard;
    public LinkedHashMap<Locus, DataSNP> indDataSNP;
    public LinkedHashMap<Locus, DataMicrosat> indDataMicrosat;

    /**
     * Location and lingGroup stay null until set.
     */
    private Integer frequency;
    private String location;
    private String lingGroup;

    public Ind(String name) {
        this.name = name;
        // Defaults to 1, so an individual counts once unless set otherwise.
        this.frequency = 1;

        this.indDataNGS = new LinkedHashMap<>();
        this.indDataDNA = new LinkedHashMap<>();
        this.indDataStandard = new LinkedHashMap<>();
        this.indDataSNP = new LinkedHashMap<>();
        this.indDataMicrosat = new LinkedHashMap<>();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLingGroup() {
        return lingGroup;
    }

    public void setLingGroup(String lingGroup) {
        this.lingGroup = lingGroup;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }


    /**
     * Adds individual data (NGS) of a locus to the LinkedHashMap.
     *
     * @param locus
     *            Locus object
     * @param data
     *            DataNGS of value
     */
    public void addData(Locus locus, DataNGS data) {
        // put replaces any earlier data for the same locus object; the old entry keeps its
        // position in the map.
        this.indDataNGS.put(locus, data);
    }

    /**
     * Adds individual data (DNA) of a locus to the LinkedHashMap.
     *
     * @param locus
     *            Locus object
     * @param data
     *            DataDNA  of value
     */
    public void addData(Locus locus, DataDNA data) {
        this.indDataDNA.put(locus, data);
    }

    /**
     * Adds individual data (standard) of a locus to the LinkedHashMap.
     *
     * @param locus
     *            Locus object
     * @param data
     *            DataStandard of value
     */
    public void addData(Locus locus, DataStandard data) {
        this.indDataStandard.put(locus, data);
    }

    /**
     * Adds individual data (SNP) of a locus to the LinkedHashMap.
     *
     * @param locus
     *            Locus object
     * @param data
     *            DataSNP of value
     */
    public void addData(Locus locus, DataSNP data) {
        this.indDataSNP.put(locus, data);
    }

    public void addData(Locus locus, DataMicrosat data) {
        this.indDataMicrosat.put(locus, data);
    }
}
