package com.symetix.neoprofilelib;

/**
 * A stand manager of a zone, as the zones answer lists it.
 */
public class Manager {
    public final long id;
    public final String pseudonym;
    public final String name;

    public Manager(long id, String pseudonym, String name) {
        this.id = id;
        this.pseudonym = pseudonym;
        this.name = name;
    }
}
