/*
 * Supplies the SQL select statement, as a string, for a selection mode.
 */
package com.symetix.neoapplib.db;

public interface ISqlSelectMode {
    String getSelectRequest();
}
