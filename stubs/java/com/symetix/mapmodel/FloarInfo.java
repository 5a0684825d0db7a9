package com.symetix.mapmodel;

/**
 * Stand-in for the map renderer's floor record: its number and its name.
 */
public class FloarInfo {
    public final int num;
    public final String name;

    public FloarInfo(int num, String name) {
        this.num = num;
        this.name = name;
    }
}
