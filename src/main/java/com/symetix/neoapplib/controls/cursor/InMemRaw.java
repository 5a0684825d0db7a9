package com.symetix.neoapplib.controls.cursor;

/**
 * One row of an InMemListCursor, its values in the order of the cursor's columns.
 */
public class InMemRaw {
    public final Object[] values;

    public InMemRaw(Object[] values) {
        this.values = values;
    }
}
