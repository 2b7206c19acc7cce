package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

/**
 * Class for an structure.
 */
public class Structure {
    public String name;
    /**
     * Groups in insertion order; the same group may be added more than once.
     */
    public ArrayList<Group> groupList;

    /**
     * Constructor
     *
     * @param name
     *            String setting the name of the object
     */
    public Structure(String name) {
        this.name = name;
        this.groupList = new ArrayList<>();
    }

    /**
     * Adds a group to the structure.
     *
     * @param group
     *            Group object
     */
    public void addGroup(Group group) {
        this.groupList.add(group);
    }
}
