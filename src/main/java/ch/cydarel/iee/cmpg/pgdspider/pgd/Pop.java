package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

/**
 * Class for a population.
 */
public class Pop {
    public String name;
    public ArrayList<Ind> indList;

    private String location;
    private String lingGroup;

    public Pop(String name) {
        this.name = name;
        this.indList = new ArrayList<>();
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

    /**
     * Adds individual object to the individuals ArrayList.
     *
     * @param ind
     *            Ind object
     */
    public void addInd(Ind ind) {
        // No duplicate check, so two individuals may share a name.
        this.indList.add(ind);
    }

    /**
     * Gets an individual by name.
     *
     * @param name
     *            String name of an individual
     * @return Ind, if found, else null
     */
    public Ind getIndByName(String name) {
        // Linear search by exact name; returns the first match or null, and an individual with a
        // null name throws here.
        Ind ind = null;

        for (Ind oneInd : this.indList) {
            if (oneInd.name.equals(name)) {
                ind = oneInd;
                break;
            }
        }

        return ind;
    }

    /**
     * Sets the population name.
     *
     * @param name
     *            String name
     */
    public void setName(String name) {
        this.name = name;
    }
}
