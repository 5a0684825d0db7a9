package com.symetix.neomapplib.data;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;

import com.symetix.mapmodel.FloarInfo;

/**
 * Stand-in for the map renderer's callbacks into the screen that shows a map.
 */
public interface IMapIniter {
    Context getCtx();
    void preInitMap(Context ctx);
    void initMapUI(FloarInfo[] floars);
    void postInitMap(Context ctx, String location_id);
    void dialogandexit(String message);
    SQLiteCursor companyInfoByDest(int dest_id);
    void openMapPoisList(SQLiteCursor cursor);
    void openPoiInfo(SQLiteCursor cursor);
}
