package com.symetix.neomapplib.data;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.symetix.mapmodel.FloarInfo;
import com.symetix.neoapplib.data.DataSettings;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native map renderer's manager. It keeps one manager for the screen showing the
 * map, the map parameters handed to that screen, and the current map's floors and destinations,
 * read from the unpacked pack's data/map/map.json:
 * {"width": w, "height": h, "floors": [{"num", "name"}], "dests": [{"id", "floor", "x", "y", "w", "h"}]}.
 */
public class MapManager {
    private static MapManager instance = null;
    private static final Handler ui = new Handler(Looper.getMainLooper());

    private static FloarInfo[] floors = null;
    private static JSONArray dests = null;
    private static int width = 1, height = 1;
    private static int currentFloor = 0;
    private static int currentDest = -1;
    private static View view = null;

    private IMapIniter initer;
    private final Deque<Map<String, Object>> levels = new ArrayDeque<>();
    private Map<String, Object> pretop = new HashMap<>();

    /** The one manager, now serving initer; null keeps the current initer. */
    public static synchronized MapManager getInstance(IMapIniter initer) {
        if (instance == null)
            instance = new MapManager();
        if (initer != null)
            instance.initer = initer;
        return instance;
    }

    public static IMapIniter getIniter() {
        return instance == null ? null : instance.initer;
    }

    /** Sets a parameter for the level that addTopParameter starts next. */
    public void pretopParameter(String key, Object value) {
        pretop.put(key, value);
    }

    public void addTopParameter() {
        levels.push(pretop);
        pretop = new HashMap<>();
    }

    public Object getParameter(String key) {
        return levels.isEmpty() ? null : levels.peek().get(key);
    }

    /**
     * Loads the location's map: preInitMap, then the floors to initMapUI and postInitMap, all on
     * the UI thread after the screen's view is made, unless the screen is gone by then. Without
     * map data the screen's dialogandexit is called.
     */
    public static void load_map(final String location_id, final String localed_location_id) {
        final IMapIniter initer = getIniter();
        ui.post(new Runnable() {
            @Override
            public void run() {
                // A screen that was replaced before the load ran is not called back.
                if (initer.getCtx() == null)
                    return;
                initer.preInitMap(initer.getCtx());
                try {
                    JSONObject map = new JSONObject(FileUtils.readFileToString(new File(
                            DataSettings.getLocationsPath() + localed_location_id + "/data/map/map.json"), "UTF-8"));
                    JSONArray fl = map.getJSONArray("floors");
                    FloarInfo[] read = new FloarInfo[fl.length()];
                    for (int i = 0; i < read.length; i++)
                        read[i] = new FloarInfo(fl.getJSONObject(i).getInt("num"), fl.getJSONObject(i).getString("name"));
                    synchronized (MapManager.class) {
                        floors = read;
                        dests = map.getJSONArray("dests");
                        width = map.getInt("width");
                        height = map.getInt("height");
                        currentFloor = read.length > 0 ? read[0].num : 0;
                        currentDest = -1;
                    }
                } catch (Exception e) {
                    initer.dialogandexit(e.toString());
                    return;
                }
                redraw();
                initer.initMapUI(floors);
                initer.postInitMap(initer.getCtx(), location_id);
            }
        });
    }

    public static synchronized FloarInfo[] getFloors() {
        return floors;
    }

    /** The view that draws the map, redrawn when the floor or the destination changes. */
    public static synchronized void setView(View v) {
        view = v;
    }

    private static void redraw() {
        if (view != null)
            view.postInvalidate();
    }

    public static synchronized void switchFloor(int num) {
        currentFloor = num;
        redraw();
    }

    public static synchronized int getCurrentFloorNum() {
        return currentFloor;
    }

    /** Shows the destination's floor with the destination marked. */
    public static synchronized void goToDest(int dest_id) {
        JSONObject d = dest(dest_id);
        if (d != null) {
            currentFloor = d.optInt("floor");
            currentDest = dest_id;
            redraw();
        }
    }

    public static synchronized int getCurrentDest() {
        return currentDest;
    }

    /** The loaded map's destinations; none while no map is loaded. */
    public static synchronized JSONArray getDests() {
        return dests == null ? new JSONArray() : dests;
    }

    public static synchronized JSONObject dest(int dest_id) {
        for (int i = 0; dests != null && i < dests.length(); i++)
            if (dests.optJSONObject(i).optInt("id") == dest_id)
                return dests.optJSONObject(i);
        return null;
    }

    /** The destination of the current floor at map point (x, y), or -1. */
    public static synchronized int destAt(float x, float y) {
        for (int i = 0; dests != null && i < dests.length(); i++) {
            JSONObject d = dests.optJSONObject(i);
            if (d.optInt("floor") == currentFloor && x >= d.optInt("x") && x < d.optInt("x") + d.optInt("w")
                    && y >= d.optInt("y") && y < d.optInt("y") + d.optInt("h"))
                return d.optInt("id");
        }
        return -1;
    }

    public static synchronized int[] getMapSize() {
        return new int[]{width, height};
    }

    /** Drops the loaded map. */
    public static synchronized void detachMapData() {
        floors = null;
        dests = null;
        currentDest = -1;
    }

    /** Drops the loaded map and every parameter level. */
    public static synchronized void cleanAndDetachMapData() {
        detachMapData();
        if (instance != null) {
            instance.levels.clear();
            instance.pretop.clear();
        }
    }
}
