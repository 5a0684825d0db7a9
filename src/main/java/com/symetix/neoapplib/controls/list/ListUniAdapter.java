/*
 * Binds each cursor row to a recycled row view. setCursor takes a new result and counts the rows
 * under each separator; getView picks the row's part from the separator column, hides the other
 * parts and passes each bound column's text to the Setter. partOf, getItem and getView all move
 * the shared cursor, so its position is the row last asked for. init must run before rows are
 * shown, because getView reads context, layout and params.
 */
package com.symetix.neoapplib.controls.list;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.symetix.neoapplib.controls.viewdata.IImageDisplayer;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.Setter;
import com.symetix.neoapplib.db.DataSetType;

/**
 * Shows a UniFilter's rows. One row layout holds one part per ListUniParams; the row's value in
 * the separator column picks the part shown (-1 an item, 0 a separator: params[value + 1]), and
 * without a separator column every row is params[0]. The virtual column "sepCounter" is the
 * number of rows under a separator.
 */
public class ListUniAdapter extends BaseAdapter {
    private static final String SEP_COUNTER = "sepCounter";

    public Cursor cursor = null;

    private String sepColumn;
    private int idColumn;
    private Context context;
    private int layout;
    private ListUniParams[] params;
    private IImageDisplayer displayer;
    /**
     * Indexed by row position; only a separator's slot can be nonzero.
     */
    private int[] sepCounters = new int[0];
    private ListView listView;
    private int visiblePos = 0;
    private AsyncTask<?, ?, ?> loading;
    /**
     * Set by cancel and cleared again by setLoading when a new load begins.
     */
    private boolean cancelled = false;

    /**
     * firstVisible becomes the position that setCursor scrolls the list to after each result.
     */
    public void init(String sepColumn, int idColumn, String emptyText, String loadingText, Context context,
                     int layout, ListUniParams[] params, int firstVisible, boolean keepPosition, IImageDisplayer displayer) {
        this.sepColumn = sepColumn;
        this.idColumn = idColumn;
        this.context = context;
        this.layout = layout;
        this.params = params;
        this.displayer = displayer;
        this.visiblePos = firstVisible;
    }

    public void setList(ListView listView) {
        this.listView = listView;
    }

    public void setVisiblePos(int pos) {
        visiblePos = pos;
    }

    /** The REST load under way, which cancel stops. */
    public void setLoading(AsyncTask<?, ?, ?> task) {
        loading = task;
        cancelled = false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        if (loading != null) loading.cancel(true);
    }

    /** Takes a new result; the old cursor is closed. */
    public void setCursor(Cursor c) {
        // Passing the same cursor again skips the close, which would otherwise close the cursor
        // being kept.
        if (cursor != null && cursor != c) cursor.close();
        cursor = c;
        sepCounters = new int[c == null ? 0 : c.getCount()];
        int sepCol = sepColumn == null || c == null ? -1 : c.getColumnIndex(sepColumn);
        int lastSep = -1;
        // Example: separator column values 0, -1, -1, 0, -1 give counts 2, 0, 0, 1, 0; items
        // before the first separator are counted nowhere. The loop ends when moveToPosition fails
        // past the last row.
        for (int i = 0; sepCol > -1 && c.moveToPosition(i); i++) {
            if (c.getInt(sepCol) == 0) lastSep = i;
            else if (lastSep > -1) sepCounters[lastSep]++;
        }
        notifyDataSetChanged();
        // Position 0 is never selected, and a position past the new count is ignored.
        if (listView != null && visiblePos > 0 && visiblePos < getCount()) listView.setSelection(visiblePos);
    }

    private int partOf(int position) {
        if (sepColumn == null) return 0;
        cursor.moveToPosition(position);
        int col = cursor.getColumnIndex(sepColumn);
        // A value of -1 gives part 0, the item, and 0 gives part 1, the separator; a missing
        // column falls back to part 0.
        return col < 0 ? 0 : cursor.getInt(col) + 1;
    }

    private boolean isSeparator(int position) {
        // Positions outside the rows are never separators, and with a single part no row counts as
        // one, so edge backgrounds then follow only the list's ends.
        return position >= 0 && position < getCount() && partOf(position) == 1 && params.length > 1;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to the position when there is no id column or the position lies outside the
        // cursor.
        if (idColumn < 0 || cursor == null || !cursor.moveToPosition(position)) return position;
        return cursor.getLong(idColumn);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the visibility set for its previous row, so every part is set
        // again below.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        int part = partOf(position);
        for (int i = 0; i < params.length; i++) {
            View v = row.findViewById(params[i].partId);
            if (v != null) v.setVisibility(i == part ? View.VISIBLE : View.GONE);
        }
        // A separator value outside the params, such as 5 with two parts, leaves every part hidden
        // and binds nothing.
        if (part < 0 || part >= params.length) return row;
        ListUniParams p = params[part];
        View partView = row.findViewById(p.partId);
        cursor.moveToPosition(position);
        // Final so that each column's callback wrapper reports this row's id.
        final Long rowId = idColumn < 0 ? null : cursor.getLong(idColumn);
        Setter setter = Setter.getInstance(context);
        for (int i = 0; i < p.columns.length; i++) {
            String value;
            // Since sepCounters is indexed by position, an item row shows 0 here.
            if (SEP_COUNTER.equals(p.columns[i])) value = String.valueOf(sepCounters[position]);
            else {
                int col = cursor.getColumnIndex(p.columns[i]);
                value = col < 0 || cursor.isNull(col) ? "" : cursor.getString(col);
            }
            // The monade gets the empty string, not null, for a null or missing column.
            if (i < p.monades.length && p.monades[i] != null) value = p.monades[i].apply(value);
            final ISetterCallback cb = i < p.callbacks.length ? p.callbacks[i] : null;
            // The wrapper replaces the Setter's params with the row id and the first of those
            // params, so one shared callback can tell which row fired.
            ISetterCallback rowCb = cb == null ? null : new ISetterCallback() {
                @Override
                public void callback(DataSetType dst, Object[] state) {
                    cb.callback(dst, new Object[]{rowId, state[0]});
                }
            };
            setter.set(value, row.findViewById(p.viewIds[i]), p.types[i], displayer, rowCb);
        }
        if (p.background != null && partView != null) {
            // Example: rows item, separator, item, item; row 2 is first after the separator, and
            // row 3, the last row, gets last_group true with last_before_sep false.
            boolean firstAfterSep = isSeparator(position - 1);
            boolean lastBeforeSep = isSeparator(position + 1);
            p.background.setBackground(partView, position == 0 || firstAfterSep, position == getCount() - 1 || lastBeforeSep,
                    firstAfterSep, lastBeforeSep);
        }
        return row;
    }
}
