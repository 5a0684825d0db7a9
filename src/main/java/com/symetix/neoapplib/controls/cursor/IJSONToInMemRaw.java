package com.symetix.neoapplib.controls.cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one object of a JSON list into a row.
 */
public interface IJSONToInMemRaw {
    InMemRaw getInMemRaw(JSONObject obj) throws JSONException;
    String[] getColumns();
}
