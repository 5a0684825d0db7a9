package com.symetix.neoapplib.controls.cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a REST answer into the rows of a list.
 */
public interface IJSONListCursorGenerator {
    int getTotal(JSONObject obj) throws JSONException;
    /** lastraw is the last row already shown, or null for a first page. */
    InMemListCursor getCursor(JSONObject obj, InMemRaw lastraw) throws JSONException;
}
