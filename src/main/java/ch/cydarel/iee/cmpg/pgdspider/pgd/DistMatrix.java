package ch.cydarel.iee.cmpg.pgdspider.pgd;

/**
 * Class for Distance Matrixes
 */
public class DistMatrix {
    public String[] labels;
    /**
     * Both arrays are kept by reference, so changes made by the caller show in this matrix.
     */
    public String[][] matrix;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private String name;

    /**
     * Constructor
     *
     * @param labels
     *            strings of the labels of the matrix
     * @param matrix
     *            matrix values
     */
    public DistMatrix(String[] labels, String[][] matrix) {
        this.labels = labels;
        this.matrix = matrix;
    }

    /**
     * Constructor
     *
     * @param labels
     *            strings of the labels of the matrix
     * @param matrix
     *            matrix values
     * @param name
     *            name of the matrix
     */
    public DistMatrix(String[] labels, String[][] matrix, String name) {
        this.labels = labels;
        this.matrix = matrix;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
