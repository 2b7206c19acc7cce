package ch.cydarel.iee.cmpg.pgdspider.pgd;

import java.util.ArrayList;

/**
 * Class for grouping populations
 */
public class Group {
    public String name;
    /**
     * Pops are stored by reference; adding the same Pop twice keeps both entries.
     */
    public ArrayList<Pop> popList;

    /**
     * Constructor
     *
     * @param name
     *            String name of the group
     */
    public Group(String name) {
        this.name = name;
        this.popList = new ArrayList<>();
    }

    /**
     * Adds a population to population list.
     *
     * @param pop
     *            Pop object
     */
    public void addPop(Pop pop) {
        this.popList.add(pop);
    }
}
