/*
 * Abstract base activity that performs app-wide startup and keeps static state shared with other
 * screens. onCreate registers a fragment class for each module key, prepares settings, cookies and
 * profile preferences, calls the subclass's initContentView and, only when external storage is
 * mounted, sets up the image loader, analytics and a deferred push registration check before
 * applying the locale and calling startApp, directly or from a language dialog. Push registration
 * IDs are cached in preferences with the app version and sent to the server in the background.
 * Resume and pause track visibility, and push messages in the launch intent go to
 * currentPushHandler.
 */
package com.symetix.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.symetix.main.aquatherm.R;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.utils.HttpGetter;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainActivityTemplate extends AppCompatActivity implements
		PushNotificationHandler {
	public final static Boolean isMultiApp = false;
	public final static String ORGANIZER_ID = "4IIWASTSLR";
	public final static String LOCATION_ID = "4IIWASTSLR";
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	/**
	 * Sender ID passed to gcm.register; an empty value skips the whole push setup in onCreate.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Maps a module key to the fully qualified name of its fragment class; onCreate puts the same
	 * keys again, so repeated creation overwrites entries rather than adding more.
	 */
	public final static Map<String,String> modulesMap = new HashMap<String,String>();
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code under which the Play Services error dialog reports its result.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static MixpanelAPI mixpanel;
	/**
	 * Set true in onResume and false in onPause, so it tells whether an activity of this class is
	 * in the foreground.
	 */
	private static boolean activityVisible;
	private static NotificationManager notificationManager;

	public static GoogleCloudMessaging gcm;

	public static ImageLoader imageLoader = null;
	/**
	 * Receiver for push messages; while it is null, callPushNotification drops them, and dofinish
	 * resets it to null.
	 */
	public static PushNotificationHandler currentPushHandler = null;

	public static Activity currentActivity = null;

	/**
	 * Points at the most recently created activity so static code has a Context.
	 */
	protected static Context maincnt = null;
	/**
	 * Called before the storage check, so the layout is in place even when only the exit dialog
	 * follows.
	 */
	protected abstract void initContentView();
	/**
	 * Called once the locale is set, either straight from onCreate or after the language dialog is
	 * answered.
	 */
	protected abstract void startApp();

	protected static String defaultLocale;
	protected static boolean selectLang;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maincnt = this;
		modulesMap.put("map", "com.symetix.main.aquatherm.activities.fragments.MapFragment");
		modulesMap.put("catalog", "com.symetix.main.aquatherm.activities.fragments.CatalogFragment");
		modulesMap.put("schedule", "com.symetix.main.aquatherm.activities.fragments.ScheduleFragment");
		modulesMap.put("news", "com.symetix.main.aquatherm.activities.fragments.NewsFragment");
		modulesMap.put("info", "com.symetix.main.aquatherm.activities.fragments.InfoFragment");
		modulesMap.put("favorites", "com.symetix.main.aquatherm.activities.fragments.FavoritesFragment");
		modulesMap.put("speakers", "com.symetix.main.aquatherm.activities.fragments.SpeakersFragment");
		modulesMap.put("search", "com.symetix.main.aquatherm.activities.fragments.SearchFragment");
		modulesMap.put("html", "com.symetix.main.aquatherm.activities.fragments.WebviewFragment");
		modulesMap.put("main", "com.symetix.main.aquatherm.activities.fragments.MainmenuFragment");
		Log.d("MY", "ON CREATE! " + savedInstanceState);
		// These run before initContentView, so they are ready by the time the subclass builds its
		// layout.
		DataSettings.init(this);
		HttpGetter.setCookiesHolder(Profile.getCookiesHolder());
		Profile.context = this;
		Profile.setSharedPreferences(this.getSharedPreferences(
	            Profile.PREFS_NAME, Context.MODE_PRIVATE));
		
		initContentView();
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

		// Without mounted external storage only the exit dialog is shown; the image loader,
		// analytics, push check and startApp are all skipped.
		if (!mExternalStorageAvailable)
			dialogandexit((String) getResources().getText(R.string.insertcard));
		else {
            imageLoader = ImageLoader.getInstance();

            // Images are cached at up to 480x800, stored on disk as JPEG at quality 75, with 2 MB
            // limits in memory and in the app cache dir, three loader threads just below normal
            // priority, and 5 s connect and 30 s read timeouts.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .memoryCacheExtraOptions(480, 800) // width, height
                    .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null)
                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 1)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 2 Mb
                    .discCache(new TotalSizeLimitedDiscCache(this.getCacheDir(), 2 * 1024 * 1024)) // 2 Mb
                    .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .imageDownloader(new BaseImageDownloader(getApplicationContext(), 5 * 1000, 30 * 1000))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .writeDebugLogs()
                    .build();
            imageLoader.init(config);

			// Registers the Font Awesome icon set with Iconify before any screen is built.
			Iconify.with(new FontAwesomeModule());
			Log.d("EARLY START", "PRE RUNNABLE");
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					if (!SENDER_ID.isEmpty()) {
						Log.d("GCM", "Check play serv");
						// checkPlayServices may show a dialog or finish the activity; either way
						// false here skips registration.
						DataSettings.setHasPlayServices(checkPlayServices());
						if (DataSettings.getHasPlayServices()) {
							Log.d("GCM", "Has play serv");
							Log.d("GCM", DataSettings.getPushRegId().toString());
				            
				            gcm = GoogleCloudMessaging.getInstance(MainActivityTemplate.this);
				            // Replaces the in-memory ID with the stored one, which is empty when
				            // none was saved or it belongs to another app version; empty triggers
				            // a fresh registration, otherwise analytics is keyed to the existing
				            // ID.
				            DataSettings.setPushRegId(getRegistrationId(MainActivityTemplate.this));
				            if (DataSettings.getPushRegId().isEmpty()) {
								Log.d("GCM", "Should register");
								registerInBackground();
				            } else {
				            	mixpanel.identify(DataSettings.getPushRegId());
				            }
						}
					}
				}
			};
			// Posting with zero delay still defers the check until after onCreate returns, so
			// mixpanel, assigned further down, exists when the runnable calls identify.
			handler.postDelayed(r, 0);

			mixpanel = MixpanelAPI.getInstance(this,
					MIXPANEL_TOKEN);
			// Must run before setupLocale below, because it sets defaultLocale and selectLang,
			// which are read there.
			customSetup();
			mixpanel.track("App Started", new JSONObject());
			
	        // Wait some time to properly set up later 
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setupLocale(new Locale(defaultLocale));
			
			Log.d("EARLY START", ""+selectLang);
			if (!selectLang) {
				startApp();
			} else {
				languageSelect();			
			}
		}
	}

	public static NotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	/**
	 * Defaults: no language dialog and a Russian locale.
	 */
	protected static void customSetup() {
		selectLang = false;
		defaultLocale = "ru";
	}
	
	protected void languageSelect() {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				JSONObject props;
				try {
					props = new JSONObject();
					// Positive means English and negative means Russian; a tracking failure is
					// ignored and the locale and startApp still follow.
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						props.put("lang", "en");
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						props.put("lang", "ru");
					}
					mixpanel.track("Language selected", props);
				} catch (JSONException e) {
				}
				setupLocale(new Locale(which == DialogInterface.BUTTON_NEGATIVE ? "ru" : "en"));
				startApp();
			}
		};
		
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(getResources().getString(com.symetix.neoapplib.R.string.select_language));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "English", l);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Русский", l);
		dialog.show();

		// Back on the dialog cancels it and finishes the activity, so startApp never runs.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            dialog.cancel();
		            finish();
		            return true;
		        }
		        return false;
		    }
		});
		
	}
	
	
	protected void setupLocale(Locale locale) {
		DataSettings.setupLocale(this, locale);
	}

	protected void dialogandexit(String com) {
		final Dialog dial = new Dialog(this);
		dial.setContentView(R.layout.closedialog);
		// Not cancelable, so the only way out is the button, which cleans up and then ends the
		// whole process with System.exit.
		dial.setCancelable(false);
		TextView text = (TextView) dial.findViewById(R.id.tv_dialog_1);
		text.setText(com);
		Button dialogButton = (Button) dial.findViewById(R.id.btn_dialog);
		dialogButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dofinish();
				System.exit(0);
			}
		});
		dial.show();
	}

	/**
	 * Shared cleanup for onDestroy and the exit button: pushes queued analytics events, releases
	 * map data, drops the push handler and clears this app's notifications.
	 */
	protected void dofinish() {
		// Without storage the setup that makes mixpanel never ran.
		if (mixpanel != null)
			mixpanel.flush();
		Log.d("MY", "DESTROY MAIN APP: "+getClass());
		MapManager.cleanAndDetachMapData();
		currentPushHandler = null;
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Both failure paths return false: a recoverable error shows the Play Services dialog, an
		// unrecoverable one finishes the activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GCM", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("GCM", "Registration not found.");
			registrationId = "";
		} else {
			// Check if app was updated; if so, it must clear the registration
			// ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			// A missing stored version reads as Integer.MIN_VALUE, which no real versionCode
			// equals, so an ID saved without a version counts as stale.
			if (registeredVersion != currentVersion) {
				Log.i("GCM", "App version changed.");
				registrationId = "";
			} else {
				Log.i("GCM", "REGISTRATION ID: " + registrationId);
			}
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The registration ID is persisted in shared preferences.
		return getSharedPreferences(MainActivityTemplate.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 *
	 * Gets the current app version.
	 *
	 * @param context
	 *            application's context.
	 * @return app version code
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// This versionCode is what storeRegistrationId saves and getRegistrationId compares
			// against.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// Runs off the main thread, since gcm.register and the subscribe request block on the
		// network.
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				String msg;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(MainActivityTemplate.this);
					}
					DataSettings.setPushRegId(gcm.register(SENDER_ID));
					mixpanel.identify(DataSettings.getPushRegId());
					msg = "Device registered, registration ID="
							+ DataSettings.getPushRegId();
					// Subscribes this device with the server, e.g. host +
					// profile/subscribe/<android id>?orgid=...&token=<reg id>&android_token=true.
					String query_subscribe = DataSettings.getHost()+"profile/subscribe/"
							+DataSettings.getAndroidId()+"?orgid="+ORGANIZER_ID+
							"&token="+DataSettings.getPushRegId()+"&android_token=true";
					JSONObject obj = (JSONObject) JSONGetter
							.getJSON(query_subscribe, HttpReqType.GET, null, -1, -1, false).key;
					// The ID is persisted only when the server answers ok: true; otherwise it
					// lives in DataSettings for this session and the next launch registers again.
					if (obj.has("ok")) {
						if (obj.getBoolean("ok")) {
							storeRegistrationId(MainActivityTemplate.this,
									DataSettings.getPushRegId());
						}
					}
				} catch (IOException ex) {
					// Failures are not rethrown; they become the message logged in onPostExecute.
					msg = "Error :" + ex.getMessage();
				} catch (JSONException e) {
					msg = "JSON parse error : " + e.getMessage();
				} 
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("GCM", "register on post execute" + msg);
			}
		}.execute(new String[] {});
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Saves the ID together with the current versionCode; getRegistrationId checks that pair
		// on the next launch.
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously; here it runs on the AsyncTask's background thread.
		editor.commit();
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// Push extras come from the launching intent; type and ID default to -1 when absent.
		String title = intent.getStringExtra("PushMessage");
		Log.d("GCM", title + " " + intent);
		if (title != null) {
			int msg_type = intent.getIntExtra("PushMessageType", -1);
			int msg_id = intent.getIntExtra("PushMessageId", -1);
			callPushNotification(title, msg_type, msg_id);
			// Handled once: a later resume of this launch does not show it again.
			intent.removeExtra("PushMessage");
		}
		// Visibility is marked only after any pending push message has been dispatched.
		activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MY", "PAUSE MAIN APP");
		activityPaused();
	}
	
	@Override
	protected void onDestroy() {
		dofinish();
		super.onDestroy();
	}
	
	public static void callPushNotification(String title, int msg_type,
			int msg_id) {
		Log.d("GCM", "CALL PUSH NOTIFICATION: "+title+" "+msg_type+" "+msg_id);
		Log.d("GCM", currentPushHandler+ " "+currentActivity);
		// With no handler registered the message is dropped; nothing queues it.
		if (currentPushHandler != null) {
			currentPushHandler.handlePushNotification(title, msg_type, msg_id);
		}
	}
}
