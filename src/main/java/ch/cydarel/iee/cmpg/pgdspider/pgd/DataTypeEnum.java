/*
 * Lists the kinds of per-locus data a dataset can hold; toString returns each constant's name in
 * capitals, and the default branch throws a RuntimeException for any constant that has no case.
 */
package ch.cydarel.iee.cmpg.pgdspider.pgd;

/**
 * Data-Types Enum
 */
public enum DataTypeEnum {
    DNA,
    NGS,
    SNP,
    MICROSAT,
    STANDARD,
    FREQUENCY;

    /**
     * Produces a string of the DataTypeEnum.
     *
     * @return DataTypeEnum string
     */
    @Override
    public String toString() {
        switch(this) {
            case DNA: return "DNA";
            case NGS: return "NGS";
            case SNP: return "SNP";
            case MICROSAT: return "MICROSAT";
            case STANDARD: return "STANDARD";
            case FREQUENCY: return "FREQUENCY";
            default: throw new RuntimeException("toString() for data type: "
                    + this.name() + " is missing!");
        }
    }
}
