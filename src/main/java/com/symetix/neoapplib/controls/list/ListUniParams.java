/*
 * Describes one part of a list row for ListUniAdapter: column i is read from the cursor, or is the
 * sepCounter count, optionally passed through monades[i], and set into view viewIds[i] as types[i]
 * with callbacks[i] attached. The shorter constructors supply empty callback and monade arrays and
 * no background, so the adapter can check lengths without null checks.
 */
package com.symetix.neoapplib.controls.list;

import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DataSetType;

/**
 * One part of a list row: the view that holds it, and the columns bound into its views. The
 * arrays are parallel; the callbacks and monades may be shorter or hold nulls.
 */
public class ListUniParams {
    public final int partId;
    public final String[] columns;
    public final int[] viewIds;
    public final DataSetType[] types;
    public final ISetterCallback[] callbacks;
    public final IStringDataMonade[] monades;
    /**
     * When null, the adapter leaves the part's background alone.
     */
    public final IBackgroundResourceCallback background;

    public ListUniParams(int partId, String[] columns, int[] viewIds, DataSetType[] types) {
        this(partId, columns, viewIds, types, new ISetterCallback[0], new IStringDataMonade[0], null);
    }

    public ListUniParams(int partId, String[] columns, int[] viewIds, DataSetType[] types, ISetterCallback[] callbacks) {
        this(partId, columns, viewIds, types, callbacks, new IStringDataMonade[0], null);
    }

    public ListUniParams(int partId, String[] columns, int[] viewIds, DataSetType[] types,
                         ISetterCallback[] callbacks, IStringDataMonade[] monades) {
        this(partId, columns, viewIds, types, callbacks, monades, null);
    }

    /**
     * The arrays are kept as given; columns sets the count, viewIds and types need at least as
     * many entries, while shorter callbacks or monades leave later columns plain.
     */
    public ListUniParams(int partId, String[] columns, int[] viewIds, DataSetType[] types,
                         ISetterCallback[] callbacks, IStringDataMonade[] monades, IBackgroundResourceCallback background) {
        this.partId = partId;
        this.columns = columns;
        this.viewIds = viewIds;
        this.types = types;
        this.callbacks = callbacks;
        this.monades = monades;
        this.background = background;
    }
}
