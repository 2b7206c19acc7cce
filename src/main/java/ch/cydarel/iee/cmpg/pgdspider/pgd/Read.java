package ch.cydarel.iee.cmpg.pgdspider.pgd;

/**
 * Class for a read
 */
public class Read {
    public String name;
    public String read;

    /**
     * Start and quality stay null until set; unboxing getStart before setStart throws.
     */
    private Long start;
    private String quality;

    /**
     * Constructor
     *
     * @param name
     *            String containing a name of the read
     * @param read
     *            String containing a read
     */
    public Read(String name, String read) {
        this.read = read;
        this.name = name;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
