package com.symetix.main.aquatherm.activities.news;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The titles of the news items already read, kept in the app's own preferences as a JSON array
 * of {"title": ...} objects.
 */
public class AlreadyReadItem {
    private static final String PREFS = "AlreadyReadNews";
    private static final String KEY = "news";

    private final SharedPreferences prefs;

    public AlreadyReadItem(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public JSONArray getNews() throws JSONException {
        return new JSONArray(prefs.getString(KEY, "[]"));
    }

    /** A title already kept is not added twice. */
    public void addNews(String title) throws JSONException {
        JSONArray arr = getNews();
        for (int i = 0; i < arr.length(); i++)
            if (arr.getJSONObject(i).getString("title").equalsIgnoreCase(title))
                return;
        arr.put(new JSONObject().put("title", title));
        prefs.edit().putString(KEY, arr.toString()).commit();
    }

    public void delNews(int index) throws JSONException {
        JSONArray arr = getNews();
        arr.remove(index);
        prefs.edit().putString(KEY, arr.toString()).commit();
    }
}
