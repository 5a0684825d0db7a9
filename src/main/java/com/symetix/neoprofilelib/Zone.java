package com.symetix.neoprofilelib;

/**
 * A scanning zone of the account: uid is the expo it belongs to.
 */
public class Zone {
    public final long id;
    public final Manager[] managers;
    public final String name;
    public final String uid;

    public Zone(long id, Manager[] managers, String name, String uid) {
        this.id = id;
        this.managers = managers;
        this.name = name;
        this.uid = uid;
    }
}
