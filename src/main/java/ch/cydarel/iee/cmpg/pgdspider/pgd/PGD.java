package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

/**
 * Class for Pop-Gen Data (PGD objects).
 */
public class PGD {
    public ArrayList<Pop> popList;
    /**
     * Each type appears at most once; addDataType skips types already present.
     */
    public ArrayList<DataTypeEnum> dataTypes;
    public ArrayList<Locus> locusList;
    public ArrayList<Structure> structureList;
    public int ploidy;
    public ArrayList<DistMatrix> distMatrixList;

    private String organism;
    private String title;
    private char gap;
    private String missing;
    private int microsatMissing;
    private boolean gameticPhase;
    private boolean recessiveData;

    public PGD(int ploidy) {
        this.popList = new ArrayList<>();
        this.dataTypes = new ArrayList<>();
        this.locusList = new ArrayList<>();
        this.structureList = new ArrayList<>();
        this.ploidy = ploidy;
        this.distMatrixList = new ArrayList<>();
        // Defaults: gap '-', missing '?', microsat missing -9, unphased, not recessive; these hold
        // unless the setters are called.
        this.gap = '-';
        this.missing = "?";
        this.microsatMissing = -9;
        this.gameticPhase = false;
        this.recessiveData = false;
    }

    public void setPloidy(int ploidy) {
        this.ploidy = ploidy;
    }

    /**
     * Adds a population to popList.
     *
     * @param pop
     *            Pop
     */
    public void addPopulation(Pop pop) {
        this.popList.add(pop);
    }

    /**
     * Gets a populaton by name.
     *
     * @param name
     *            String name of the population
     * @return Pop, if found, else null
     */
    public Pop getPopByName(String name) {
        // Linear search by exact, case-sensitive name; the first match wins and null means not
        // found.
        Pop pop = null;

        for (Pop onePop : this.popList) {
            if (onePop.name.equals(name)) {
                pop = onePop;
                break;
            }
        }

        return pop;
    }

    /**
     * Gets a locus by name.
     *
     * @param name
     *            String name of a locus
     * @return Locus, if found, else null
     */
    public Locus getLocusByName(String name) {
        // Linear search by exact name; with duplicate locus names only the first is ever returned,
        // and null means not found.
        Locus locus = null;

        for (Locus oneLocus : this.locusList) {
            if (oneLocus.name.equals(name)) {
                locus = oneLocus;
                break;
            }
        }

        return locus;
    }

    /**
     * Gets an ArrayList of locus of a given datatype.
     *
     * @param type
     *            DatatypeEnum
     * @return ArrayList of locus, if data type exists
     */
    public ArrayList<Locus> getLociByType(DataTypeEnum type) {
        ArrayList<Locus> locusSublist = new ArrayList<>();

        // A type not registered in dataTypes yields an empty list even if loci of that type exist
        // in locusList.
        if (this.dataTypes.contains(type)) {
            for (Locus oneLocus : this.locusList) {
                if (oneLocus.type == type) {
                    locusSublist.add(oneLocus);
                }
            }
        }

        return locusSublist;
    }

    /**
     * Adds a (new) dataType.
     *
     * @param type
     *            String of Data type
     */
    public void addDataType(String type) {
        // Convert string into DataType enum
        DataTypeEnum newType = getEnum(type);

        // Add type if type doesn't already exit
        if (!this.dataTypes.contains(newType)) {
            this.dataTypes.add(newType);
        }
    }

    /**
     * Adds a (new) dataType.
     *
     * @param type
     *            DataTypeEnum
     */
    public void addDataType(DataTypeEnum type) {
        if (!this.dataTypes.contains(type)) {
            this.dataTypes.add(type);
        }
    }

    /**
     * Returns enum for ParseType.
     *
     * @param type
     *            String type
     * @return dataType as enum
     */
    public DataTypeEnum getEnum(String type) {
        DataTypeEnum newType;

        // Matching ignores case; any string that matches none of these, including STANDARD itself,
        // maps to STANDARD.
        if (type.equalsIgnoreCase("DNA")) {
            newType = DataTypeEnum.DNA;
        } else if (type.equalsIgnoreCase("NGS")) {
            newType = DataTypeEnum.NGS;
        } else if (type.equalsIgnoreCase("SNP")) {
            newType = DataTypeEnum.SNP;
        } else if (type.equalsIgnoreCase("MICROSAT")) {
            newType = DataTypeEnum.MICROSAT;
        } else if (type.equalsIgnoreCase("FREQUENCY")) {
            newType = DataTypeEnum.FREQUENCY;
        } else {
            newType = DataTypeEnum.STANDARD;
        }

        return newType;
    }

    /**
     * Add a locus to locusList.
     *
     * @param locus
     *            Locus object
     */
    public void addLocus(Locus locus) {
        // Loci are not checked for duplicate names or for a registered data type.
        this.locusList.add(locus);
    }

    /**
     * Add a structure to structureList.
     *
     * @param structure
     *            Structure object
     */
    public void addStructure(Structure structure) {
        this.structureList.add(structure);
    }

    public void addDistMatrixList(DistMatrix distMatrix) {
        this.distMatrixList.add(distMatrix);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrganism() {
        return organism;
    }

    public void setOrganism(String organism) {
        this.organism = organism;
    }

    public char getGap() {
        return gap;
    }

    public void setGap(char gap) {
        this.gap = gap;
    }

    public String getMissing() {
        return missing;
    }

    public void setMissing(String missing) {
        this.missing = missing;
    }

    public int getMicrosatMissing() {
        return microsatMissing;
    }

    public void setMicrosatMissing(int missing) {
        this.microsatMissing = missing;
    }

    public boolean isGameticPhase() {
        return gameticPhase;
    }

    public void setGameticPhase(boolean gameticPhase) {
        this.gameticPhase = gameticPhase;
    }

    public boolean isRecessiveData() {
        return recessiveData;
    }

    public void setRecessiveData(boolean recessiveData) {
        this.recessiveData = recessiveData;
    }
}
