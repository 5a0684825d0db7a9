package com.symetix.neoapplib.controls.cursor;

import org.json.JSONException;

/**
 * Builds a list's rows itself, without a query.
 */
public interface ICustomDefinedListCursorGenerator {
    InMemListCursor getCursor() throws JSONException;
    int getTotal() throws JSONException;
}
