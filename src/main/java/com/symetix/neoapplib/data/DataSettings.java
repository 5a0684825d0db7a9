/*
 * Holds app-wide settings in static fields: server hosts and paths, storage directories, database
 * names, language, version data and a few flags. init(Activity) fills most of them from string
 * resources and package info, then creates the directories. setupLocale sets the language and the
 * per-language database name. Getters read the fields directly, so before init they return null,
 * or strings with "null" in them where fields are joined.
 */
package com.symetix.neoapplib.data;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;

import com.symetix.neoapplib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DataSettings {

    /**
     * Version, brand zone, Play Services and push fields keep these defaults until init or their
     * setters change them.
     */
    static String VERSIONNAME = "";
    static int VERSIONCODE = 0;
    static int BRAND_ZONE_WIDTH = 0;
    static int BRAND_ZONE_HEIGHT = 0;
    static boolean HAS_PLAY_SERVICES = false;
    static String PUSH_REGID = "";

    /**
     * True only after init finds the package marked debuggable.
     */
    static boolean DEBUGMODE = false;
    public static String MAPMODE = "debug";
    static String SERVERHOST;
    static String SECSERVERHOST;
    static String SDCARD, MAINDIR, TEMPDIR, LOCATIONSDIR;
    static String SERVERUPDATE;
    static String SERVERLOGIN;
    static String SERVERZONES;
    static String androidid;

    /**
     * setupLocale appends the language code, so "en" gives DB_NAME "db.en"; before that DB_NAME is
     * just the prefix.
     */
    private static final String BASE_DB_NAME = "db.";
    static String DB_NAME = BASE_DB_NAME;
    static String DB_LOCALS_NAME = "db_locals.sqlite";
    private static String MAPFORMATVERSION;
    static String DEBUG_PROFILE_EMAIL = "";
    static String DEBUG_PROFILE_PASSWORD = "";

    /**
     * Stays "en" until setupLocale is called.
     */
    static String language_selected = "en";

    /**
     * When true, getHost, getSecureHost and so getServerUpdate use fixed local-network hosts
     * instead of the configured ones.
     */
    private static boolean test_mode = false;

    public static void setTestMode(boolean tm) {
        test_mode = tm;
    }

    public static String getSelectedLanguage() {
        return language_selected;
    }

    public static String getMainDir() {
        return MAINDIR;
    }

    public static String getLocationsDir() {
        return LOCATIONSDIR;
    }

    public static String getDbName() {
        return DB_NAME;
    }

    public static String getDbLocalsName() {
        return DB_LOCALS_NAME;
    }

    public static String getTempDir() {
        return TEMPDIR;
    }

    public static String getLocalRouterHost() {
        return "http://192.168.100.1:8092/";
    }

    public static String getHost() {
        return test_mode ? "http://10.0.0.115/" : SERVERHOST;
    }

    public static String getSecureHost() {
        return test_mode ? "https://10.0.0.115/" : SECSERVERHOST;
    }

    public static String getServerUpdate() {
        // Built on getHost, so it follows test mode.
        return getHost() + SERVERUPDATE;
    }

    public static String getServerLogin() {
        // Reads SECSERVERHOST directly, so test mode does not change this URL.
        return SECSERVERHOST + SERVERLOGIN;
    }

    public static String getServerZones() {
        // Reads SERVERHOST directly, so test mode does not change this URL.
        return SERVERHOST + SERVERZONES;
    }

    public static String getMapFormatVersion() {
        return MAPFORMATVERSION;
    }

    /**
     * For example format version 5, language "en" and mode "debug" give "android_2-5-en-debug".
     */
    public static String getContentIdentifier() {
        final String CONTENT_PREFIX = "android_2-";
        return CONTENT_PREFIX + MAPFORMATVERSION + "-" + getSelectedLanguage() + "-" + MAPMODE;
    }

    /**
     * Must run before the getters are useful; the directory and .nomedia steps touch external
     * storage.
     */
    public static void init(Activity main_act) {
        SERVERHOST = (String) main_act.getResources().getText(R.string.servhost);
        SECSERVERHOST = (String) main_act.getResources().getText(R.string.secservhost);
        SERVERUPDATE = (String) main_act.getResources().getText(R.string.update_serv_path);
        SERVERLOGIN = (String) main_act.getResources().getText(R.string.login_serv_path);
        SERVERZONES = (String) main_act.getResources().getText(R.string.getzones_serv_path);
        MAPFORMATVERSION = (String) main_act.getResources().getText(R.string.map_format_version);

        DEBUG_PROFILE_EMAIL = (String) main_act.getResources().getText(R.string.debug_email);
        DEBUG_PROFILE_PASSWORD = (String) main_act.getResources().getText(R.string.debug_password);

        try {
            PackageInfo packageInfo = main_act.getPackageManager().getPackageInfo(main_act.getPackageName(), 0);
            VERSIONNAME = packageInfo.versionName;
            VERSIONCODE = packageInfo.versionCode;

            ApplicationInfo myAppInfo = packageInfo.applicationInfo;
            if ((myAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                DEBUGMODE = true;
            } else {
                DEBUGMODE = false;
            }
        } catch ( PackageManager.NameNotFoundException e ) {
            DEBUGMODE = false;
        }

        MAPMODE = (String) main_act.getResources().getText(R.string.content_mode);
        androidid = Settings.Secure.getString(main_act.getContentResolver(), Settings.Secure.ANDROID_ID);
        // SDCARD ends in "/", but the other parts are joined with no separator, so the maindir and
        // locationsdir resources need their own trailing slashes for the paths below to land
        // inside those directories.
        SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        MAINDIR = SDCARD + main_act.getResources().getText(R.string.maindir);
        LOCATIONSDIR = (String) main_act.getResources().getText(R.string.locationsdir);
        TEMPDIR = MAINDIR + main_act.getResources().getText(R.string.tempdir);
        File f = new File(MAINDIR);
        // mkdirs also creates missing parents; its result is ignored, and directories that already
        // exist are fine.
        f.mkdirs();
        f = new File(MAINDIR + LOCATIONSDIR);
        f.mkdirs();
        f = new File(TEMPDIR);
        f.mkdirs();
        try {
            // Opening the stream creates an empty .nomedia file, or truncates an existing one,
            // which tells the Android media scanner to skip the directory; failures are only
            // logged.
            FileOutputStream fos = new FileOutputStream(MAINDIR + ".nomedia");
            fos.close();
            fos = new FileOutputStream(MAINDIR + LOCATIONSDIR + ".nomedia");
            fos.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static void setupLocale(Activity main_act, Locale locale) {
        // Only the language is used, so a locale of de_DE gives DB_NAME "db.de" and language "de".
        String loc_str = locale.getLanguage();
        DB_NAME = BASE_DB_NAME + loc_str;
        language_selected = loc_str;
        // Also changes the default locale that Setter's date formatting starts from.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Applies the locale to the activity's base resources so later resource lookups use that
        // language.
        main_act.getBaseContext().getResources().updateConfiguration(config,  main_act.getBaseContext().getResources().getDisplayMetrics());
    }

    public static String getLocationsPath() {
        // The same directory that init creates.
        return MAINDIR + LOCATIONSDIR;
    }

    public static void setBrandZoneWidth(int bzw) { BRAND_ZONE_WIDTH = bzw; }

    public static int getBrandZoneWidth() { return BRAND_ZONE_WIDTH; }

    public static void setBrandZoneHeight(int bzh) { BRAND_ZONE_HEIGHT = bzh; }

    public static int getBrandZoneHeight() { return BRAND_ZONE_HEIGHT; }

    public static void setHasPlayServices(boolean hasPlayServices) { HAS_PLAY_SERVICES = hasPlayServices; }

    public static boolean getHasPlayServices() { return HAS_PLAY_SERVICES; }

    public static void setPushRegId(String regId) { PUSH_REGID = regId; }

    public static String getPushRegId() { return PUSH_REGID; }

    public static String getAndroidId() { return androidid; }
}
