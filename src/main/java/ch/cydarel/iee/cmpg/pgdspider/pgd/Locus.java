/*
 * Describes one locus: its name and data type sit in public fields, while optional metadata sits
 * behind getters and setters. Apart from repeatSize, which starts at 0, every metadata field stays
 * null until its setter runs, so the boxed getters can return null.
 */
package ch.cydarel.iee.cmpg.pgdspider.pgd;

/**
 * Class for a locus.
 */
public class Locus {
    public String name;
    public DataTypeEnum type;

    private String chromosome;
    private String location;
    private String links;
    private String comments;
    private Long length;
    private StringBuilder ancestralState;
    private Boolean genic;
    /**
     * A value of 0 marks the repeat size as unknown; DataMicrosat's conversions check for 0 and
     * only log a warning instead of converting.
     */
    private Integer repeatSize = 0;

    public Locus(String name, DataTypeEnum type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Sets data type.
     *
     * @param type
     *            DataTypeEnum
     */
    public void setDataType(DataTypeEnum type) {
        this.type = type;
    }

    /**
     * Set the locus name.
     *
     * @param name
     *            String
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getChromosome() {
        return chromosome;
    }

    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the stored builder itself, not a copy, so edits by a caller change this locus's
     * ancestral state.
     */
    public StringBuilder getAncestralState() {
        return ancestralState;
    }

    /**
     * Wraps the string in a new StringBuilder, so the field is never the caller's object.
     */
    public void setAncestralState(String ancestralState) {
        this.ancestralState = new StringBuilder(ancestralState);
    }

    public Long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Returns null, not false, while setGenic has not been called.
     */
    public Boolean isGenic() {
        return genic;
    }

    public void setGenic(boolean genic) {
        this.genic = genic;
    }

    public String getLinks() {
        return links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Integer getRepeatSize() {
        return repeatSize;
    }

    public void setRepeatSize(int repeatSize) {
        this.repeatSize = repeatSize;
    }
}
