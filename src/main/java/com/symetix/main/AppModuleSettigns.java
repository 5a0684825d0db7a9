/*
 * Holds one module entry of the settings JSON, reading each key on its own so a missing or
 * mistyped key keeps its default, and resolves the module's display name for a locale.
 */
package com.symetix.main;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleSettigns {
	public String link = null;
	public String awesome_ic = null;
	public String type = null;
	public boolean venued = false;
	public long filters[] = new long[0];
	public Map<String, String> menu_name = new HashMap<String,String>();

	public AppModuleSettigns(JSONObject obj) {
		try {
			link = obj.getString("link");
		} catch (JSONException e) {
		}
		try {
			awesome_ic = obj.getString("awesome_ic");
		} catch (JSONException e) {
		}
		try {
			type = obj.getString("type");
		} catch (JSONException e) {
		}
		try {
			venued = obj.getBoolean("venued");
		} catch (JSONException e) {
		}
		try {
			JSONArray arr = obj.getJSONArray("filters");
			Log.d("MY", "AppModuleSettings: has filters "+arr.length());
			filters = new long[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				filters[i] = arr.getLong(i);
			}
		} catch (JSONException e) {
			// Reset on any element failure so a partly filled array is never kept.
			filters = new long[0];
		}
		try {
			JSONObject m = obj.getJSONObject("menu_name");
			Iterator<String> keys = m.keys();
			menu_name.clear();
			while (keys.hasNext()) {
			    String key = keys.next();
			    menu_name.put(key, m.getString(key));
			}
		} catch (JSONException e) {
		}
	}
	
	public String getName(String locale) {
		Log.d("MY", "GET MODULE NAME: "+locale);
		for (String key : menu_name.keySet()) {
			Log.d("MY", "POSSIBLE KEYS: "+key+" : "+menu_name.get(key));
		}
		// Falls back to type when there is no label for the locale, e.g. menu_name {en: Map} asked
		// for ru returns type, which is null if the JSON had none.
		String n = menu_name.get(locale);
		if (n == null)
			n = type;
		return n;
	}
}
