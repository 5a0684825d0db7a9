package com.symetix.neoapplib.controls.viewdata;

/**
 * Turns a column's value into the text that is shown.
 */
public interface IStringDataMonade {
    String apply(String str);
}
