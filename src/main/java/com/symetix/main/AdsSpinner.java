/*
 * Rotates banner ads, read from the local ads table, through a single ImageView, advancing every
 * five seconds on a background thread and opening an ad's link when it is activated. init loads
 * the rows and starts the thread, setAdView supplies the view and the activity that drawing and
 * link opening need, and stop ends the loop. All state is static, so one rotation serves the whole
 * app; updateAdView and setAdView are synchronized so a view swap and a redraw do not interleave.
 */
package com.symetix.main;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.neoapplib.db.ISqlSelectMode;
import com.symetix.neoprofilelib.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsSpinner {
	/**
	 * Polls every 100 ms instead of sleeping the whole interval, so stop() takes effect within
	 * about a tenth of a second; an interrupt also ends the loop.
	 */
	private static class AdsSpinThread extends Thread {
		public void run() {
			if (ads == null) {
				running = false;
			}
			currentAd = 0;
			updateAdView();
			long lastTime = System.currentTimeMillis();
			while (running) {
				if (System.currentTimeMillis() - lastTime > AD_SHOW_TIME) {
					lastTime = System.currentTimeMillis();
					currentAd++;
					// Wraps to the first ad; with an empty list the index goes 0 to 1 and back to
					// 0, and updateAdView then just hides the view.
					if (currentAd >= ads.size()) {
						currentAd = 0;
					}
					updateAdView();
				}
				try {
					sleep(100);
				} catch (InterruptedException e) {
					running = false;
				}
			}
		}
	}

	static class AdInfo {
		public String image_file = "";
		/**
		 * A value of -1 in both ids means the ad links to neither, the only case in which
		 * activateAd opens href.
		 */
		public long   company_id = -1;
		public long   event_id   = -1;
		public String href = "";
		
		public AdInfo() {
		}
	}
	
	static class SelectAds implements ISqlSelectMode {
		public SelectAds() {
		}
		@Override
		public String getSelectRequest() {
			return "SELECT image_file, company_id, event_id, href FROM ads ORDER BY position";
		}
	};
	
	/**
	 * Volatile because init and stop write it from the caller's thread while the spin thread reads
	 * it.
	 */
	private static volatile boolean running = false;
	private static AdsSpinThread thread = null;
	private static int currentAd = 0;

	private static ImageView adView;
	private static Activity context;

	private static final long AD_SHOW_TIME = 5000;
	private static List<AdInfo> ads = null;
	private static AdInfo curAd = null;

	public static synchronized void updateAdView() {
		if (MainActivity.ShowAds() && ads != null && currentAd < ads.size()) {
			Log.d("ADS", "Update ad view: "+ads.size()+" "+curAd + " " + adView);
			curAd = ads.get(currentAd);
			if (adView != null) {
				String f_name = curAd.image_file;
				Log.d("ADS", "Show: "+f_name);
				int dot_ind = f_name.lastIndexOf(".");
				if (dot_ind > -1) {
					f_name = f_name.substring(0, dot_ind) + "@2x" + f_name.substring(dot_ind);
				}
	            final Bitmap myBitmap = BitmapFactory.decodeFile(MainActivity.currentMapDir() +
	            		"/data/ads/" + f_name);
	            context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adView.setImageBitmap(myBitmap);						
					}
				});
			}
		}
		// Hides the view when there is nothing to show or ads are switched off; the field is
		// copied to a local so the posted task hides the view current at posting time.
		if ((ads == null || ads.size() == 0 || !MainActivity.ShowAds()) && adView != null) {
			final ImageView view = adView;
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.GONE);
				}
			});
		}
	}

	public static synchronized void setAdView(ImageView view, Activity cont) {
		// Redraws only when the view or activity actually changed, avoiding a repeated decode.
		if (cont != context || adView != view) {
			adView = view;
			context = cont;
			updateAdView();
		}
	}

	public static void init() {
		ads = new ArrayList<AdInfo>();
		SQLiteCursor ads_cursor = Profile.myDbHelper.select(new SelectAds());
		if (ads_cursor.moveToFirst()) {
			do {
				AdInfo ad_info = new AdInfo();
				ad_info.image_file = ads_cursor.getString(0);
				ad_info.company_id = ads_cursor.getLong(1);
				ad_info.event_id = ads_cursor.getLong(2);
				ad_info.href = ads_cursor.getString(3);
				ads.add(ad_info);
			} while (ads_cursor.moveToNext());
		}
		ads_cursor.close();
		running = true;
		thread = new AdsSpinThread();
		thread.start();
	}
	
	public static void stop() {
		// Only clears the flag; the thread sees it at its next 100 ms check.
		running = false;
	}
	
	public static void activateAd() {
		Log.d("MY", "ACTIVATE AD "+curAd);
		if (curAd != null) {
			if (curAd.company_id <= -1 && curAd.event_id <= -1) {
				if (curAd.href.length() > 0) {
					String url = curAd.href;
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(browserIntent);
					try {
						JSONObject props = new JSONObject();
						props.put("url", url);
						MainActivityTemplate.mixpanel.track("adsOpenUrl", props);						
					} catch (JSONException e) {						
					}
				}
			}
		}
	}
}
