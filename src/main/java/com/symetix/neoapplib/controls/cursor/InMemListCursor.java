/*
 * Serves rows held in a list through Android's cursor interface. AbstractCursor keeps the
 * position, and each getter reads the current row's values array at the given column index. Rows
 * are either passed in ready-made or converted from a JSON array, one converter call per element.
 */
package com.symetix.neoapplib.controls.cursor;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A cursor over rows held in memory. Numbers, booleans (1 or 0) and numeric strings read as
 * numbers; null reads as null, or 0.
 */
public class InMemListCursor extends AbstractCursor {
    private final String[] columns;
    private final List<InMemRaw> rows;

    public InMemListCursor(String[] columns, List<InMemRaw> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Elements are converted in order, so row i is element i; an element that is not an object, or
     * that the converter rejects, throws JSONException and no cursor is made.
     */
    public InMemListCursor(JSONArray arr, IJSONToInMemRaw converter) throws JSONException {
        this.columns = converter.getColumns();
        this.rows = new ArrayList<InMemRaw>();
        for (int i = 0; i < arr.length(); i++)
            rows.add(converter.getInMemRaw(arr.getJSONObject(i)));
    }

    private Object value(int column) {
        return rows.get(getPosition()).values[column];
    }

    /**
     * Example: the string "12.5" goes through Double.valueOf, so getInt gives 12; a string that is
     * not a number throws NumberFormatException.
     */
    private Number number(int column) {
        Object v = value(column);
        if (v instanceof Number) return (Number) v;
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v == null) return 0;
        return Double.valueOf(v.toString());
    }

    @Override public int getCount() { return rows.size(); }
    @Override public String[] getColumnNames() { return columns; }
    @Override public String getString(int column) { Object v = value(column); return v == null ? null : v.toString(); }
    @Override public short getShort(int column) { return number(column).shortValue(); }
    @Override public int getInt(int column) { return number(column).intValue(); }
    @Override public long getLong(int column) { return number(column).longValue(); }
    @Override public float getFloat(int column) { return number(column).floatValue(); }
    @Override public double getDouble(int column) { return number(column).doubleValue(); }
    @Override public boolean isNull(int column) { return value(column) == null; }
}
