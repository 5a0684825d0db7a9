/*
 * Parses a location's settings JSON into colours, feature flags and a list of module settings,
 * keeping the defaults for anything absent or unreadable.
 */
package com.symetix.main;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSettings {
	public long mainColor = 0;
	public long lightColor = 0;
	public long darkColor = 0;
	public long textColor = 0;
	public long menuTextColor = 0;
	/**
	 * Defaults to false, so ads stay off unless the JSON turns them on.
	 */
	public boolean showAds = false;
	public boolean enablePoll = false;
	public List<AppModuleSettigns> modules;
	
	public LocationSettings(String json) {
		Log.d("MY", "settings json: "+json);
		// Trimming first makes a whitespace-only string count as empty; empty or unparsable JSON
		// leaves every default in place, with modules null.
		json = json.trim();
		if (json.length() > 0) {
			JSONObject cachedJson;
			try {
				cachedJson = new JSONObject(json);
			} catch (JSONException e) {
				return;
			}
			try {
	            mainColor = cachedJson.getLong("mainColor");
			} catch (JSONException e) { }
			try {
	            lightColor = cachedJson.getLong("lightColor");
			} catch (JSONException e) { }
			try {
	            darkColor = cachedJson.getLong("darkColor");
			} catch (JSONException e) { }
			try {
	            textColor = cachedJson.getLong("textColor");
			} catch (JSONException e) { }
			try {
	            menuTextColor = cachedJson.getLong("menuTextColor");
			} catch (JSONException e) { }
			try {
	            showAds = cachedJson.getBoolean("showAds");
			} catch (JSONException e) { }
			try {
	            enablePoll = cachedJson.getBoolean("enablePoll");
			} catch (JSONException e) { }
			try {
				JSONArray arr = cachedJson.getJSONArray("modules");
				// modules stays null when the key is absent; if an element is not an object the
				// loop stops and the list keeps the entries read before it.
				modules = new ArrayList<AppModuleSettigns>();
				for (int i = 0; i < arr.length(); i++) {
					modules.add(new AppModuleSettigns(arr.getJSONObject(i)));
				}
			} catch (JSONException e) {
			}
		}
	}
}
