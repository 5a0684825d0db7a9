package com.symetix.neoapplib.controls.filter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.cursor.ICustomDefinedListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.IJSONListCursorGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.utils.AppUtils;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoapplib.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a list's filter values and loads the rows they select: from the database (DB), from a
 * REST answer (REST) or from a generator of the screen's own (CUSTOM). Each result goes to the
 * adapter named by setFilterListener, on the UI thread.
 */
public abstract class UniFilter {
    protected List<Pair<String, List<Object>>> filter_vals;

    private IUniFilterQueryGenerator queryGenerator;
    private DBRequestType reqType = DBRequestType.DB;
    private DataBaseSupporter dbHelper;
    private ListUniAdapter listener;
    private IJSONListCursorGenerator jsonCursorGenerator;
    private ICustomDefinedListCursorGenerator customCursorGenerator;
    private SwipeRefreshLayout refreshLayout;
    private File cacheFile;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public UniFilter(List<Pair<String, List<Object>>> filters) {
        filter_vals = new ArrayList<>(filters);
    }

    /** Builds the filter's own controls into parentView. */
    public abstract void generate(LinearLayout parentView, Context context);

    /**
     * Each given entry replaces the entry with the same key, or is appended.
     */
    public void addFilters(List<Pair<String, List<Object>>> filters) {
        for (Pair<String, List<Object>> f : filters) {
            int i = 0;
            while (i < filter_vals.size() && !filter_vals.get(i).key.equals(f.key)) i++;
            if (i < filter_vals.size()) filter_vals.set(i, f);
            else filter_vals.add(f);
        }
    }

    public void setQueryGenerator(IUniFilterQueryGenerator generator) {
        queryGenerator = generator;
    }

    public void defineQuerying(DBRequestType type, DataBaseSupporter helper) {
        reqType = type;
        dbHelper = helper;
    }

    public void setFilterListener(ListUniAdapter adapter) {
        listener = adapter;
    }

    public void setJSONCursorGenerator(IJSONListCursorGenerator generator) {
        jsonCursorGenerator = generator;
    }

    public void setSelfDefinedCursorGenerator(ICustomDefinedListCursorGenerator generator) {
        customCursorGenerator = generator;
    }

    /**
     * Pulling the layout down reloads the REST answer, and so does every period of ms while the
     * adapter has not been cancelled.
     */
    public void setRefresher(SwipeRefreshLayout layout, final long ms) {
        refreshLayout = layout;
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRest();
            }
        });
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener == null || listener.isCancelled()) return;
                loadRest();
                uiHandler.postDelayed(this, ms);
            }
        }, ms);
    }

    /**
     * The last good REST answer is kept in dir; seed is written there while none is kept yet.
     */
    public void setCache(File dir, String seed) throws IOException, JSONException {
        new JSONObject(seed);
        cacheFile = new File(dir, "unifilter-" + Integer.toHexString(restQuery().hashCode()) + ".json");
        if (!cacheFile.exists())
            FileUtils.writeStringToFile(cacheFile, seed, "UTF-8");
    }

    /**
     * Shows the rows the filter values select now; a REST list shows its kept answer at once and
     * then loads a fresh one.
     */
    public void applyFilters() throws IOException, JSONException, URISyntaxException {
        if (reqType == DBRequestType.REST) {
            if (cacheFile != null && cacheFile.exists())
                deliver(jsonCursorGenerator.getCursor(new JSONObject(FileUtils.readFileToString(cacheFile, "UTF-8")), null));
            loadRest();
        } else
            refresh();
    }

    /** Loads the rows again; called off the UI thread, it loads them there. */
    public void refresh() throws IOException, JSONException, URISyntaxException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (reqType == DBRequestType.DB) {
            String query = queryGenerator.getQuery(filter_vals, DBRequestType.DB, -1, -1).key;
            deliver(dbHelper.select(query));
        } else if (reqType == DBRequestType.CUSTOM) {
            deliver(customCursorGenerator.getCursor());
        } else
            loadRest();
    }

    private String restQuery() {
        try {
            return queryGenerator.getQuery(filter_vals, DBRequestType.REST, -1, -1).key;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    private void loadRest() {
        final String query = restQuery();
        AsyncTask<String, Void, Cursor> task = new AsyncTask<String, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(String... params) {
                try {
                    Pair<?, String> answer = JSONGetter.getJSON(query, HttpReqType.GET, null, -1, -1, false);
                    Cursor c = jsonCursorGenerator.getCursor((JSONObject) answer.key, null);
                    if (cacheFile != null) FileUtils.writeStringToFile(cacheFile, answer.value, "UTF-8");
                    return c;
                } catch (Exception e) {
                    // The list keeps what it shows, the kept answer among it.
                    Log.d("UNIFILTER", "REST load failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Cursor c) {
                if (refreshLayout != null) refreshLayout.setRefreshing(false);
                if (c != null && !isCancelled()) deliver(c);
            }
        };
        if (listener != null) listener.setLoading(task);
        AppUtils.execute(task, query);
    }

    private void deliver(Cursor c) {
        if (listener != null) listener.setCursor(c);
    }
}
