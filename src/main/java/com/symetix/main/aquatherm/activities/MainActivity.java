/*
 * Runs a location's sub-app screen: it keeps the location's custom files (splash, backgrounds,
 * settings, resource folder) and its data pack in step with the server, unpacks the pack, opens
 * its databases and then swaps the splash for the drawer screen. onCreate compares the local files
 * with the required set and then either starts a download through PackUtils or runs
 * InitLocAsyncTask. The download callbacks (ask_download_all_data, skip_download_pack,
 * post_download_pack) lead back into the same checks, into the unpack or into a timed recheck.
 * Static fields hold the current location id, the parsed settings and the map of local file names
 * and timestamps, so the static path helpers and getters depend on onCreate having set
 * location_id. A random token set in onResume and cleared in dofinish lets callbacks and delayed
 * work drop results from an earlier resume, and state switches from 0 to 1 after the first init,
 * which changes how a later finished download is handled.
 */
package com.symetix.main.aquatherm.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.symetix.main.AdsSpinner;
import com.symetix.main.AppModuleSettigns;
import com.symetix.main.LocationSettings;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.PushNotificationHandler;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.fragments.CabinetFragment;
import com.symetix.main.aquatherm.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.aquatherm.activities.fragments.FavoritesFragment;
import com.symetix.main.aquatherm.activities.fragments.ScanFragment;
import com.symetix.main.aquatherm.activities.fragments.SplashFragment;
import com.symetix.main.aquatherm.notifications.DownloadNotifications;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.IDownloadPackDialog;
import com.symetix.neoapplib.data.PackUtils;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.utils.AppUtils;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.Profile;
import com.symetix.texturetext.TextureTextLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jnitest.neonavigation.com.jniziplib.ZipJNILib;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the download-dialog host for PackUtils and as the push handler; getCtx returns the
 * globally registered activity rather than this instance.
 */
public class MainActivity extends AppCompatActivity implements IDownloadPackDialog, PushNotificationHandler {
    public static final String TAG = MainActivity.class.getSimpleName();

    private static final String SPLASH_NAME = "splash";
    private static final String BACKGROUND_MAIN_NAME = "bg_main";
    private static final String BACKGROUND_NAME = "bg_other";
    private static final String APP_SETTINGS_NAME = "settings";
    private static final String APP_RESOURCES = "res";
    /**
     * Base names, without extension, that must exist inside the res folder; with the array empty,
     * hasInnerRes stays 0 and always equals its length, and the outer count needs only four
     * matches.
     */
    private static final String[] REQUIRED_RESOURCES = new String[] {
    };
    /**
     * File-name prefixes searched in the customs folder; a file counts for a prefix when its name
     * starts with it, so both settings.json and res.zip match.
     */
    private static final String[] RESOURCES_TO_CHECK = new String[] {
            SPLASH_NAME, BACKGROUND_MAIN_NAME, BACKGROUND_NAME, APP_SETTINGS_NAME, APP_RESOURCES };

    /**
     * Key under which checkUpdateList sends the data pack timestamp instead of a file time.
     */
    private static final String APP_DATA_KEY = "app_data";
    private static final String APP_CUSTOMS_DIR = "appcustoms";

    /**
     * Target of data-refresh notices from InitLocAsyncTask and post_download_pack; it is swapped
     * under dUpdLock.
     */
    private static DataUpdateListener dUpdlistener = new DataUpdateListener() {
        @Override
        public void dataRefresh() {
        }
    };

    private static boolean show_ads = false;

    /**
     * Current one-shot timer from runChecks; onPause cancels it.
     */
    private Timer checkUpdateTimer;

    private RelativeLayout rlLogin;
    private RelativeLayout rlLogout;
    private RelativeLayout rlUsers;

    /**
     * Minimum time in milliseconds, counted from onResume, that the splash stays up before
     * postInitLoc shows the drawer.
     */
    private static final long SPLASH_SCREEN_DURATION = 2000L;

    /**
     * Set from the intent's expo_id extra in onCreate; every path helper below builds on it, so
     * none of them may run before that.
     */
    private static String location_id = "";
    /**
     * Parsed settings.json of the customs folder; null means not loaded yet or file missing, and
     * ShowAds and modules retry the load in that case.
     */
    private static LocationSettings settings = null;
    /**
     * Reads settings.json as UTF-8 and joins its lines with no separator before parsing. settings
     * is cleared first, so a missing file leaves it null, and a read or parse error propagates
     * before the assignment and also leaves it null.
     */
    private static void reloadSettings() throws IOException, JSONException {
        File settings_file = new File(currentCustomsDir() + APP_SETTINGS_NAME + ".json");
        settings = null;
        if(settings_file.exists()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(settings_file), "UTF8"));
            String line ;
            String text = "";
            while ((line = in.readLine()) != null) {
                text += line;
            }
            in.close();
            settings = new LocationSettings(text);
        }
    }
    /**
     * Maps each prefix in RESOURCES_TO_CHECK to (file name, last-modified time) of its matching
     * file, or ("", 0) when none, plus APP_DATA_KEY to the pack timestamp; access is synchronized
     * on the map itself.
     */
    private static Map<String, Pair<String, Long>> updates_map = new HashMap<>();
    private static final Object dUpdLock = new Object();
    private DrawerLayoutFragment drawerLayout = null;
    /**
     * 0 until postInitLoc finishes the first init, then 1; post_download_pack picks its branch by
     * it.
     */
    private int state = 0;
    /**
     * Time of the last onResume, used by postInitLoc to keep the splash up for
     * SPLASH_SCREEN_DURATION.
     */
    private long onResumeTime = 0;
    /**
     * A null argument becomes a no-op listener, so dUpdlistener is never null after a call and
     * callers can invoke it without a check.
     */
    public static void setDataUpdateListener(DataUpdateListener _dataUpdlistener) {
        Log.d(TAG, "DataUpdateListener: " + _dataUpdlistener);
        synchronized (dUpdLock){
            if(_dataUpdlistener != null){
                dUpdlistener = _dataUpdlistener;
            } else {
                dUpdlistener = new DataUpdateListener() {
                    @Override
                    public void dataRefresh() {
                    }
                };
            }
        }
    }
    /**
     * Loads the settings on first use; a missing file or any read or parse error gives false.
     */
    public static boolean ShowAds() {
        try {
            if (settings == null) {
                reloadSettings();
            }
            if(settings != null) {
                return settings.showAds;
            }
        } catch (IOException | JSONException e) {
        }
        return false;
    }
    /**
     * Same lazy load as ShowAds; falls back to a new empty list when no settings could be loaded.
     */
    public static List<AppModuleSettigns> modules() {
        try {
            if (settings == null) reloadSettings();
            if(settings != null) {
                return settings.modules;
            }
        } catch (IOException | JSONException e) {
        }
        return new ArrayList<>();
    }
    public static String LocationId() {
        return location_id;
    }
    /**
     * Token of the current resume: a value from 0 to 999 set in onResume, and -1 once dofinish
     * runs. Downloads are started with it and callbacks compare against it, so work from an
     * earlier resume or from a finished activity is dropped.
     */
    private AtomicInteger randomV = new AtomicInteger(-1);

    /**
     * Maps the screen density to the suffix sent to the server; anything other than low, medium
     * and xhigh, higher densities included, falls into the default branch and gives hdpi.
     */
    private String getDensity() {
        int density = getResources().getDisplayMetrics().densityDpi;
        String dens;
        switch(density)
        {
            case DisplayMetrics.DENSITY_LOW:
                dens = "ldpi";
                break;

                case DisplayMetrics.DENSITY_MEDIUM:
                    dens = "mdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH  :
                dens = "xhdpi";
                break;
            default:
            case DisplayMetrics.DENSITY_HIGH:
                dens = "hdpi";
                break;
        }
        return dens;
    }
    /**
     * Returns (resources complete, pack current). The first pass unpacks a pending res.zip into a
     * fresh res folder; the second counts files whose names start with a checked prefix. The first
     * flag needs all five prefixes matched, or four when REQUIRED_RESOURCES is empty, plus every
     * required name inside res. Example: splash.png, bg_main.jpg, bg_other.jpg and settings.json
     * with no res give hasRes 4, so the flag is true.
     */
    private Pair<Boolean, Boolean> checkResourcesAreOk() {
        int hasRes = 0;
        int hasInnerRes = 0;
        // listFiles returns null for a folder that does not exist; onCreate creates the folder
        // before the first call.
        File cust_dir = new File(currentCustomsDir());
        for (File f : cust_dir.listFiles()) {
            Log.d("MY", "checking resources " + f.getName());
            // Any name starting with res and ending in .zip triggers the unpack, but only the file
            // named exactly res.zip is unpacked, and nothing happens when that file is absent.
            if(f.getName().startsWith(APP_RESOURCES) && f.getName().endsWith(".zip")) {
                Log.d("MY", "HAS ZIPPED RESOURCES");
                String zipname = currentCustomsDir() + APP_RESOURCES + ".zip";
                File zipfile = new File(zipname);
                // The old res folder is removed first so files dropped from the new archive do not
                // remain; a failed delete is only logged and the unzip still runs.
                if(zipfile.exists()) {
                    File dir = new File(currentCustomsDir() + APP_RESOURCES);
                    if(dir.exists()) {
                        try {
                            Log.d("MY", "DELETE RES FOLDER");
                            FileUtils.deleteDirectory(new File(currentCustomsDir() + APP_RESOURCES));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    ZipJNILib.unzip(zipname, currentCustomsDir() + APP_RESOURCES + "/");
                    Log.d("MY", "last modified res folder: " + new File(currentCustomsDir() + APP_RESOURCES).lastModified());
                    // Deleting the archive marks it as applied, so the next check does not unpack
                    // it again.
                    zipfile.delete();
                }
            }
        }
        // The folder is listed again so the freshly unpacked res folder is counted.
        for (File f : cust_dir.listFiles()) {
            for (String res_n : RESOURCES_TO_CHECK) {
                // Each matching file adds one, so two files with the same prefix, such as
                // splash.png and splash.jpg, count twice.
                if(f.getName().startsWith(res_n)) {
                    // CHECK REQUIRED RESOURCES
                    if(res_n.equals(APP_RESOURCES) && f.isDirectory()) {
                        // Inside res, each file name is cut at its last dot and compared with
                        // REQUIRED_RESOURCES; a match counts once per file.
                        for(File resf : f.listFiles()) {
                            Log.d("MY", "CHECK RESOURCE: " + resf);
                            String n = resf.getName();
                            int li = n.lastIndexOf(".");
                            if(li > -1) n = n.substring(0, li);
                            for(int rr = 0; rr<REQUIRED_RESOURCES.length; rr++) {
                                if(REQUIRED_RESOURCES[rr].equals(n)) {
                                    hasInnerRes++;
                                    break;
                                }
                            }

                        }
                    }
                    hasRes++;
                }
            }
        }
        // The second flag is true when PackUtils.checktimestamp for the language-specific id and
        // inner timestamp "1" returns a value below 1.
        int checkres = PackUtils.checktimestamp(getLocaledLocID(location_id), "1");
        Log.d("MY", "hasInnerRes: " + hasInnerRes + " " + hasRes + " " + checkres);
        return new Pair<>((hasRes == 5 || (hasRes >= 4 && REQUIRED_RESOURCES.length == 0)) && hasInnerRes == REQUIRED_RESOURCES.length, checkres < 1);
    }
    /**
     * Builds the query string for PackUtils.trydownload: the file time for each prefix (0 when no
     * file matches, the last listed file when several do), the pack timestamp under app_data, then
     * the density. Example: splash=120&bg_main=0&...&app_data=77&density=hdpi, where the order of
     * the pairs before density follows HashMap iteration and is not fixed. It also refreshes
     * updates_map, which the background getters and showSplash read.
     */
    private String checkUpdateList() {
        synchronized (updates_map){
            // Clearing first drops entries for files removed since the last call.
            updates_map.clear();
            File cust_dir = new File(currentCustomsDir());
            for (String res_n : RESOURCES_TO_CHECK) {
                for (File f : cust_dir.listFiles()) {
                    if (f.getName().startsWith(res_n)) {
                        Log.d("SUB APP", "GETTING LAST MODIFIED: " + f.getName() + " " + f.getAbsolutePath() + " " + f.lastModified());
                        updates_map.put(res_n, new Pair<>(f.getName(), f.lastModified()));
                    }
                }
                // The placeholder keeps every prefix in the map after this call, so readers such
                // as getBackgroundF get an entry even when no file exists.
                if (updates_map.get(res_n) == null)
                    updates_map.put(res_n, new Pair<String, Long>("", 0L));
            }
            Log.d("SUB APP", "CHECKING TIMESTAMPS");
            long ts = PackUtils.getcurrenttimestamp(getLocaledLocID(location_id));
            updates_map.put(APP_DATA_KEY, new Pair<>("", ts));
            String params = "";
            for (Map.Entry<String, Pair<String, Long>> e : updates_map.entrySet()) {
                if (!params.isEmpty()) params += "&";
                params += e.getKey() + "=" + String.valueOf(e.getValue().value);
            }
            // Appended after the loop, so density always comes last.
            params += "&density=" + getDensity();


            return params;
        }
    }


    /**
     * Replaces the container's fragment with a splash that points at the file recorded in
     * updates_map; with no splash file the recorded name is empty and the path is the customs
     * folder itself. commitAllowingStateLoss lets this run from splashLoaded even after the
     * activity state was saved.
     */
    private void showSplash(boolean animated) {
        SplashFragment splashFragment = new SplashFragment();
        Bundle args = new Bundle();
        synchronized (updates_map) {
            args.putString(SplashFragment.ARG_SPLASH, currentCustomsDir() + updates_map.get(SPLASH_NAME).key);
        }
        splashFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if(animated) ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.main_fragment_container, splashFragment, "splash");
        ft.commitAllowingStateLoss();
    }

    /**
     * Path of the main background recorded by the last checkUpdateList; the map entry must already
     * exist, so this is only valid after onCreate has run it.
     */
    public static String getBackgroundMainF() {
        synchronized (updates_map) {
            return currentCustomsDir() + updates_map.get(BACKGROUND_MAIN_NAME).key;
        }
    }
    /**
     * Same as getBackgroundMainF, for the background of the other screens.
     */
    public static String getBackgroundF() {
        synchronized (updates_map) {
            return currentCustomsDir() + updates_map.get(BACKGROUND_NAME).key;
        }
    }
    /**
     * Maps each file in res to its absolute path, keyed by the name without its last extension;
     * files sharing a base name overwrite each other, and a missing res folder gives an empty map.
     */
    public static Map<String, String> getIconsF() {
        Log.d("GET ICON", "Get icons: " + currentCustomsDir() + APP_RESOURCES);
        File res_dir = new File(currentCustomsDir() + APP_RESOURCES);
        Map<String, String> map = new HashMap<>();
        if(res_dir.exists() && res_dir.isDirectory()) {
            for(File f : res_dir.listFiles()) {
                String n = f.getName();
                int li = n.lastIndexOf(".");
                if(li > -1) n = n.substring(0, li);
                Log.d("GET ICON", "Get icon: " + n + " : " + f.getAbsolutePath());
                map.put(n, f.getAbsolutePath());
            }
        }
        return map;
    }
    /**
     * Callback after a splash file arrives: records its name and time so showSplash finds it, then
     * fades it in through runOnUiThread, since fragment transactions must run on the main thread.
     */
    @Override
    public void splashLoaded() {
        Log.d("SUB APP", "SPLASH LOADED");
        File cust_dir = new File(currentCustomsDir());
        for (File f : cust_dir.listFiles()) {
            if(f.getName().startsWith(SPLASH_NAME)) {
                synchronized (updates_map) {
                    updates_map.put(SPLASH_NAME, new Pair<>(f.getName(), f.lastModified()));
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("SUB APP", "RUN ON UI THREAD");
                showSplash(true);
            }
        });
    }

    /**
     * True when PackUtils reports a downloaded pack for this location and language.
     */
    private boolean hasZIP() {
        return PackUtils.checkZipExists(getLocaledLocID(location_id));
    }

    /**
     * Startup order matters: location_id is read from the intent before any path is built, the
     * customs folder is created before it is listed, and checkUpdateList fills updates_map before
     * showSplash reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state = 0;

        Log.d("MY", "ON MAIN ACTIVITY CREATE");
        Log.d("CACHE DIR", getCacheDir().getParentFile().getAbsolutePath());
        // Only logs the cache folder tree; it has no effect on startup.
        for(File f : getCacheDir().listFiles()) {
            Log.d("CACHE DIR", f.getAbsolutePath() + " " + f.isDirectory());
            if(f.isDirectory()) {
                for (File sf : f.listFiles()) {
                    Log.d("CACHE DIR", sf.getAbsolutePath());
                }
            }
        }

        location_id = getIntent().getStringExtra("expo_id");
        Profile.setCurrentExpoId(location_id);

        File cust_dir = new File(currentCustomsDir());
        // Creating the folder keeps listFiles in the checks below from returning null on a first
        // start.
        if(!cust_dir.exists()) cust_dir.mkdirs();

        setContentView(R.layout.activity_main_new);

        // The query string is taken before checkResourcesAreOk may unpack res.zip, so it reflects
        // the files as they were first found.
        String params = checkUpdateList();
        Log.d("SUB APP", "PARAMS: " + params);

        Log.d("SUB APP", "HAS ZIP: " + hasZIP());

        PackUtils.getInstance(this);

        Pair<Boolean, Boolean> checkRes = checkResourcesAreOk();

        SplashFragment splashFragment = new SplashFragment();
        FragmentManager fm = getSupportFragmentManager();
        // An empty splash is added first so the container is never empty; checkUpdateList always
        // leaves a splash entry, so showSplash then replaces it.
        fm.beginTransaction().add(R.id.main_fragment_container, splashFragment, "splash").commit();
        if(updates_map.get(SPLASH_NAME) != null) showSplash(false);

        // Missing resources always lead to a download; complete resources with a current timestamp
        // or a downloaded pack go straight to the unpack; otherwise the server is asked for
        // updates.
        if(!checkRes.key) {
            PackUtils.trydownload(location_id, params, this);
            Log.d("SUB APP", "WILL DOWNLOAD");
        } else if(checkRes.value || hasZIP()) {
            Log.d("SUB APP", "doInitLocAtAsyncTask START1");
            doInitLocAtAsyncTask();
        } else {
            PackUtils.trydownload(location_id, params, this);
            Log.d("SUB APP", "WILL DOWNLOAD");
        }

        Log.d("SUB APP", "SUB APP STARTED");
    }

    /**
     * Registers this activity as the current activity and push handler, draws a new token so
     * post_download_pack and the delayed drawer switch ignore work started before this resume, and
     * restarts the update timer unless an unpack is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Profile.setCurrentExpoId(location_id);
        MainActivityTemplate.currentActivity = this;
        MainActivityTemplate.currentPushHandler = this;
        randomV.set(new Random().nextInt(1000));
        onResumeTime = System.currentTimeMillis();
        // initDialog is non-null only between preInitLoc and postInitLoc; repeat 1 schedules the
        // first check after 1 ms.
        if (initDialog == null) runChecks(location_id, 1);
        Log.d("EARLY", "RESUME SUB APP: " + (MainActivityTemplate.currentActivity.isFinishing()));
        MainActivityTemplate.activityResumed();
        // Settings are read again on each resume, so the static getters see the file as it is now.
        try {
            reloadSettings();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while a check timer is pending; runChecks tests and sets it under checksLock so only
     * one timer is scheduled at a time.
     */
    private Boolean checksRunned = false;
    private final Object checksLock = new Object();
    /**
     * Releases what the location held: the token becomes -1 so pending callbacks stop, the expo id
     * is cleared, and both database helpers are closed, each in its own try so one failure does
     * not stop the other.
     */
    private void dofinish() {
        randomV.set(-1);
        // The screens of this activity are gone, so none of them is refreshed any more.
        setDataUpdateListener(null);
        Profile.setCurrentExpoId(null);
        Log.d("MY", "FINISH SUB APP");

        try {
            if (Profile.myDbHelper != null) {
                Profile.myDbHelper.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (Profile.barcodeDbHelper != null) {
                Profile.barcodeDbHelper.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        drawerLayout = null;
    }
    /**
     * Cancelling the timer drops a pending check, and clearing the flag lets the next onResume
     * schedule a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MY", "PAUSE SUB APP");
        if(checkUpdateTimer != null) {
            checkUpdateTimer.cancel();
            checksRunned = false;
        }
        MainActivityTemplate.activityPaused();
    }
    @Override
    protected void onDestroy() {
        dofinish();
        super.onDestroy();
        Log.d("MY", "DESTROY SUB APP: " + getClass());
    }
    /**
     * Language-specific id: the location id with the selected language appended, with no
     * separator; if the language were en, id 12 would give 12en. Pack and map folders use it,
     * while the customs folder uses the plain id.
     */
    protected static String getLocaledLocID(String loc_id){
        return loc_id + DataSettings.getSelectedLanguage();
    }
    /**
     * Returns the activity registered in onResume, which need not be this instance.
     */
    @Override
    public Context getCtx() {
        return MainActivityTemplate.currentActivity;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return MainActivityTemplate.getNotificationManager();
    }

    /**
     * Does nothing once dofinish has run. On Yes, downloads the pack for uid with total 0, no file
     * list and no target folder, tagged with the token read at the moment of the click so
     * post_download_pack can match it.
     */
    @Override
    public void ask_download_pack(final String uid){
        if(randomV.get() < 0) return;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Log.d("MY", "DOWNLOAD UID: " + uid);
                        PackUtils.downloadpack(uid, getLocaledLocID(uid), new DownloadNotifications(), 0L, null, getDensity(), null, randomV.get(), MainActivity.this);
                        MainActivityTemplate.mixpanel.track("Start Download New Content", new JSONObject());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityTemplate.currentActivity);
        builder.setMessage(getResources().getText(R.string.newmapawailable)).setCancelable(false)
                .setPositiveButton(getResources().getText(R.string.download), dialogClickListener)
                .setNegativeButton(getResources().getText(R.string.nodownload), dialogClickListener).show();
    }
    /**
     * With files to fetch and a live token, downloads them into the customs folder. Otherwise,
     * which includes a token of -1, the local files must already be complete and current: if not,
     * the user is told and the activity closes; if they are, the next check is scheduled two
     * minutes later through repeat 0.
     */
    @Override
    public void ask_download_all_data(String uid, long total, List<Pair<String, Long>> download_list) {
        Log.d("SUB APP", "ASK DOWNLOAD ALL DATA " + randomV.get() + " " + download_list.size());
        if(!download_list.isEmpty() && randomV.get() > -1) {
            Log.d("SUB APP", "downloadpack");
            PackUtils.downloadpack(uid, getLocaledLocID(uid), new DownloadNotifications(), total, download_list, getDensity(), currentCustomsDir(), randomV.get(), this);
        } else {
            Pair<Boolean, Boolean> checkRes = checkResourcesAreOk();
            if(!checkRes.key || !checkRes.value) {
                dialogandexit("No required data");
            } else {
                runChecks(location_id, 0);
            }
        }
    }
    /**
     * Schedules one ScheduledCheckTask unless one is pending; repeat is the delay in milliseconds,
     * with 0 meaning 120000. A new Timer is made each time, and the task clears the flag when it
     * fires so a later callback can schedule again.
     */
    private void runChecks(String location_id, long repeat) {
        Log.d("MY", "runChecks: " + checksRunned);
        synchronized (checksLock) {
            if (!checksRunned) {
                checksRunned = true;
                checkUpdateTimer = new Timer();
                Log.d("MY", "runChecks next: " + repeat);
                if (repeat == 0) repeat = 1000 * 120; // next check in 2 minutes
                checkUpdateTimer.schedule(new ScheduledCheckTask(location_id), repeat);
            }
        }
    }

    /**
     * Unpack progress dialog; null whenever no unpack is running.
     */
    private ProgressDialog initDialog;

    /**
     * Starts the unpack with inner timestamp "1"; the task fields are set before execute because
     * its callbacks read them.
     */
    private void doInitLocAtAsyncTask(){
        InitLocAsyncTask myasybctask = new InitLocAsyncTask();
        myasybctask.ctx = this;
        myasybctask.location_id = location_id;
        myasybctask.inner_timestamp = "1";
        Log.d("EARLY", "ASYNC SETUP");
        myasybctask.execute();
    }

    /**
     * Recreates both database helpers over the map data folder, closing any previous ones first;
     * each open has its own try, so a failure of one still lets the other open. copiedOk tells
     * whether the saved local database was put back after unpacking, and it picks the argument
     * order passed to Profile.cloneFavorites.
     */
    protected void opendb(boolean copiedOk){
        File datadir = new File(currentMapDir() + "/data/");
        if (!datadir.exists()) datadir.mkdirs();
        try {
            if (Profile.myDbHelper != null) {
                Profile.myDbHelper.close();
            }
            Profile.myDbHelper = new DataBaseSupporter(this, currentMapDir() + "/data/", DataSettings.getDbName());
            Profile.myDbHelper.openDataBase();

            dbFix();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(Profile.barcodeDbHelper != null){
                Profile.barcodeDbHelper.close();
            }
            Profile.barcodeDbHelper = new BarcodeDatabaseHelper(this, currentMapDir());
            Profile.barcodeDbHelper.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("MY", "OPENED DBS");

        // With the restored copy, favorites are cloned with the barcode helper as the first
        // argument; otherwise they are cloned the other way, and only when Profile.isSameTables
        // reports a difference. Any error during that comparison is ignored.
        if(copiedOk) {
            Log.d("MY", "COPIED OK");
            Profile.cloneFavorites(BarcodeDatabaseHelper.dbHelper, Profile.myDbHelper);
        } else {
            try {
                if (!Profile.isSameTables(Profile.myDbHelper, BarcodeDatabaseHelper.dbHelper)) {
                    Log.d("MY", "DIFFERENT FAVORITES SIZES");
                    Profile.cloneFavorites(Profile.myDbHelper, BarcodeDatabaseHelper.dbHelper);
                }
            } catch (Exception e) {

            }
        }
    }
    /**
     * One-shot task on the Timer thread: clears checksRunned and asks the server for updates with
     * fresh parameters, all under checksLock so runChecks cannot interleave with it.
     */
    private class ScheduledCheckTask extends TimerTask {
        private String location_id;

        public ScheduledCheckTask(String location_id) {
            this.location_id = location_id;
        }

        @Override
        public void run() {
            Log.d("MY", "RECHECK");
            synchronized (checksLock) {
                checksRunned = false;
                String params = checkUpdateList();
                Log.d("MY", "RECHECK WITH PARAMS");
                PackUtils.trydownload(location_id, params, MainActivity.this);
            }
        }
    }
    private void dbFix(){
    }

    /**
     * Customs folder of the current location: locations path, plain id, then appcustoms, with a
     * trailing slash so callers append file names directly.
     */
    public static String currentCustomsDir() {
        return DataSettings.getLocationsPath() + location_id + "/" + APP_CUSTOMS_DIR + "/";
    }
    /**
     * Map folder of the language-specific id, without a trailing slash, so callers add /data/
     * themselves.
     */
    public static String currentMapDir() {
        return DataSettings.getLocationsPath() + getLocaledLocID(location_id);
    }
    /**
     * Unpacks the downloaded pack while keeping the user's local database: it shows the progress
     * dialog, then off the main thread backs up the local database, unzips, restores the backup,
     * opens the databases, notifies the listener and loads the font, and finally hands over to
     * postInitLoc.
     */
    private class InitLocAsyncTask extends AsyncTask<String, Integer, Integer> {

        Context ctx;
        String inner_timestamp;
        String location_id;
        /**
         * Set only by the font load; onPostExecute closes the activity when it stays false,
         * whatever the unzip or the databases did.
         */
        private boolean prepared = false;

        @Override
        protected void onPreExecute(){
            preInitLoc(ctx);
        }
        @Override
        protected Integer doInBackground(String... params){
            try {
                // The local database is copied to the location's own tmp folder before unzipping,
                // because the unpacked pack replaces the map data folder.
                File old_db = new File(DataSettings.getLocationsPath() + getLocaledLocID(location_id) + "/data/", DataSettings.getDbLocalsName());
                Log.d("INIT", "COPY OLD DATA: " + old_db.getAbsolutePath());
                // With no existing local database nothing is copied, and copiedOk below stays
                // false.
                if (old_db.exists()) {
                    Log.d("INIT", "OLD DATA EXIST");
                    new File(DataSettings.getLocationsPath() + "tmp/" + getLocaledLocID(location_id)).mkdirs();
                    FileUtils.copyFile(old_db, new File(DataSettings.getLocationsPath() + "tmp/" + getLocaledLocID(location_id) + "/", DataSettings.getDbLocalsName()));
                    Log.d("INIT", "COPY BACKUP: " + old_db.getAbsolutePath() + "    :    " + new File(DataSettings.getLocationsPath() + "tmp/" + getLocaledLocID(location_id) + "/", DataSettings.getDbLocalsName()).getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            long t1 = System.currentTimeMillis();
            // A false result skips the restore step.
            boolean unzipped = PackUtils.unzippackByUID(getLocaledLocID(location_id));
            long t2 = System.currentTimeMillis();
            boolean copiedOk = false;
            if(unzipped) {
                try {
                    Log.d("INIT", "COPY SAVED DATA");
                    File old_db = new File(DataSettings.getLocationsPath() + "tmp/" + getLocaledLocID(location_id) + "/", DataSettings.getDbLocalsName());
                    File new_db = new File(DataSettings.getLocationsPath() + getLocaledLocID(location_id) + "/data/", DataSettings.getDbLocalsName());
                    // Only an existing backup is restored; copiedOk records this for opendb and
                    // for the cleanup below.
                    if (old_db.exists()) {
                        FileUtils.copyFile(old_db, new_db);
                        copiedOk = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("INIT", "UNZIP TIME: " + (t2 - t1));

            Log.d("INIT", "INIT ASYNC: LOAD DB");
            opendb(copiedOk);
            Log.d("INIT", "DB LOADED: " + Profile.myDbHelper);

            // The backup is removed only after a successful restore, so it survives a failed one.
            if(copiedOk) {
                File old_db = new File(DataSettings.getLocationsPath() + "tmp/" + getLocaledLocID(location_id) + "/", DataSettings.getDbLocalsName());
                old_db.delete();
            }

            // The lock keeps setDataUpdateListener from swapping the listener while the refresh is
            // posted; the posted runnable reads the field later, when the UI thread runs it.
            synchronized (dUpdLock){
                if(dUpdlistener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dUpdlistener.dataRefresh();
                        }
                    });
                }
            }

            MapManager.cleanAndDetachMapData();

            try {
                TextureTextLib.addFont(getAssets(), "arialuni.ttf", "arial");
                prepared = true;
            } catch (IOException e) {
                prepared = false;
                e.printStackTrace();
            }

            return 0;
        }
        /**
         * Runs on the main thread: on failure it shows an error and closes; otherwise it finishes
         * the init and at once asks the server for further updates.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.d("ASYNCTASK", "InitLocAsyncTask stop");
            if(!prepared) dialogandexit("Some error");
            else {
                Log.d("SUB APP", "ON POST EXECUTE");
                postInitLoc(ctx);
                String params = checkUpdateList();
                PackUtils.trydownload(location_id, params, MainActivity.this);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {}
    }
    /**
     * Called when no download is made: complete and current resources schedule the next check
     * after repeat milliseconds, with 0 meaning two minutes, and missing ones close the activity
     * after a message.
     */
    @Override
    public void skip_download_pack(String location_id, long repeat){
        Log.d("MY", "skip_download_pack");
        Pair<Boolean, Boolean> checkRes = checkResourcesAreOk();
        if(!checkRes.key || !checkRes.value) {
            dialogandexit((String) getResources().getText(R.string.no_required_data));
        } else {
            runChecks(location_id, repeat);
        }
    }
    /**
     * Shows the message with a single OK that finishes the current activity; the dialog cannot be
     * dismissed any other way, and nothing is shown if the activity is already finishing.
     */
    private void dialogandexit(String message) {
        if (!MainActivityTemplate.currentActivity.isFinishing()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivityTemplate.currentActivity.finish();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityTemplate.currentActivity);
            builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(getResources().getText(R.string.ok), dialogClickListener).show();
        }
    }
    /**
     * Handles a finished download. Before the first init (state 0), resources must be complete and
     * either current or backed by a downloaded pack, or else the activity closes; the unpack then
     * runs only if rv matches the current token. After it (state 1), a changed settings file or
     * res folder refreshes the drawer, and a newly loaded pack is offered for opening.
     */
    @Override
    public void post_download_pack(String location_id, boolean package_loaded, List<Pair<String, Boolean>> downloaded_list, int rv) {
        Log.d("SUB APP", "new map downloaded");
        Pair<Boolean, Boolean> checkRes = checkResourcesAreOk();

        if(state == 0) {
            Log.d("SUB APP", "AFTER CHECK: " + checkRes.key + " : " + checkRes.value + " : " + hasZIP());
            // Example: complete resources, a checktimestamp result of 1 (so the flag is false) and
            // a pack zip present lead on to the unpack; the same case without the zip closes the
            // activity.
            if(!checkRes.key || (!checkRes.value && !hasZIP())) {
                dialogandexit("No required data");
            } else if(rv == randomV.get()) {
                Log.d("SUB APP", "doInitLocAtAsyncTask POST DOWNLOAD 1");
                doInitLocAtAsyncTask();
            }
        } else {
            Log.d("SUB APP", "package_loaded: " + package_loaded + " " + state);
            if(drawerLayout != null) {
                Log.d("ASYNC", "DownloadMapTask onpostxec refresh sidebar");
                // A refresh is posted for each matching entry, so a download holding both settings
                // and res refreshes twice.
                for(Pair<String, Boolean> p : downloaded_list) {
                    if(p.value && (p.key.equals(APP_SETTINGS_NAME) || p.key.equals(APP_RESOURCES))) {
                        Log.d("ASYNC", "DownloadMapTask onpostxec update drawer");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.refreshDrawer();
                                // Only a FavoritesFragment listener is refreshed here.
                                if(dUpdlistener != null && dUpdlistener instanceof FavoritesFragment) {
                                    dUpdlistener.dataRefresh();
                                }
                            }
                        });
                    }
                }
            }
            // Open runs the unpack again through the same task; Not now leaves the pack unpacked.
            if(package_loaded && !MainActivityTemplate.currentActivity.isFinishing() && state == 1) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Log.d("SUB APP", "doInitLocAtAsyncTask POST DOWNLOAD 2");
                                doInitLocAtAsyncTask();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityTemplate.currentActivity);
                builder.setMessage(getResources().getText(R.string.mapdled)).setCancelable(false)
                        .setPositiveButton(getResources().getText(R.string.open), dialogClickListener)
                        .setNegativeButton(getResources().getText(R.string.notnow), dialogClickListener).show();
            }
            Log.d("ASYNC",  "DownloadMapTask onpostxec");
        }
    }
    /**
     * Shows the non-cancelable unpack dialog; setting initDialog also keeps onResume from
     * scheduling checks until postInitLoc clears it.
     */
    protected void preInitLoc(Context ctx){
        Log.d("MY", "NEW MAIN SCREEN");
        initDialog = new ProgressDialog(ctx);
        initDialog.setMessage(getResources().getText(R.string.unpackres));
        initDialog.setIndeterminate(true);
        initDialog.setCancelable(false);

        initDialog.show();
        initDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainActivityTemplate.currentActivity.finish();
            }
        });
    }
    /**
     * Ends the init: dismisses the dialog and reloads settings. On the first init with a live
     * token it swaps the splash for the drawer once the splash has shown for
     * SPLASH_SCREEN_DURATION since onResume. Example: init done 1500 ms after onResume gives a
     * delay of 500; after 2600 ms the delay of -600 is clamped to 0.
     */
    protected void postInitLoc(Context ctx){
        if(initDialog != null){
            initDialog.dismiss();
        }
        initDialog = null;
        Log.d("SUB APP", "DIALOG DISMISSED");
        try {
            reloadSettings();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The token is captured now; the delayed runnable compares against it, so a pause and
        // resume in between skip the drawer switch.
        int rv = randomV.get();
        if (state == 0 && rv > -1) {
            long delay = SPLASH_SCREEN_DURATION - (System.currentTimeMillis() - onResumeTime);
            if(delay < 0) delay = 0;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MainActivityTemplate.currentActivity.isFinishing() && randomV.get() == rv) {
                        AdsSpinner.init();
                        drawerLayout = new DrawerLayoutFragment();
                        Bundle args = new Bundle();
                        args.putString(DrawerLayoutFragment.ARG_START_SCREEN, DrawerLayoutFragment.ABOUT_SCREEN);
                        drawerLayout.setArguments(args);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fade_in_zoom, R.anim.fade_out_zoom);
                        ft.replace(R.id.main_fragment_container, drawerLayout, "drawer");
                        ft.commit();
                    }
                    // Checks are scheduled even when the drawer switch was skipped.
                    runChecks(location_id, 1);
                }
            }, delay);
        }
        // state becomes 1 at once, before the delayed switch, so downloads that finish in that
        // window take the state 1 branch.
        state = 1;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Gives the dialog listener access to the default back handling.
     */
    private void goBack() {
        super.onBackPressed();
    }

    /**
     * The drawer gets the press first, and the back stack size is read before it handles it. If
     * the drawer does not consume the press, a non-empty stack uses the default handling;
     * otherwise the user confirms leaving. On Yes the app goes back or finishes depending on
     * MainActivityTemplate.isMultiApp, then logs out in the background and clears cookies.
     */
    @Override
    public void onBackPressed() {
        boolean block_pressed = false;
        int stack = 0;
        if(drawerLayout != null) {
            stack = drawerLayout.backStackSize();
            block_pressed = drawerLayout.backPressed();
        }

        Log.d("MY", "BACK PRESSED: " + block_pressed + " : " + stack);

        if(!block_pressed) {
            if(stack > 0) {
                super.onBackPressed();
            } else {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                Log.d("MY", "TRY GO BACK: " + MainActivityTemplate.isMultiApp);
                                if (MainActivityTemplate.isMultiApp) goBack();
                                else {
                                    if (!MainActivityTemplate.currentActivity.isFinishing()) {
                                        MainActivityTemplate.currentActivity.finish();
                                    }
                                }
                                LogoutTask logouttask = new LogoutTask();
                                AppUtils.execute(logouttask, "");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Profile.forgetCookies();
                                    }
                                });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                String goto_txt = (String) getResources().getText(R.string.go_to_expos_list);
                if (!MainActivityTemplate.isMultiApp) {
                    goto_txt = (String) getResources().getText(R.string.exit_application);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityTemplate.currentActivity);
                builder.setMessage(goto_txt).setCancelable(false)
                        .setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                        .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();
            }
        }
    }

    /**
     * Runs Profile.logout off the main thread; the other callbacks do nothing.
     */
    private class LogoutTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute(){

        }
        @Override
        protected Integer doInBackground(String... params){
            Profile.logout();

            return 0;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Integer result) {

        }
    };

    /**
     * A fixed key and value are added so the saved bundle is never empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(
                "WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Posted to the UI thread because dialogs must be shown there; the dialog's only button
     * carries the notification title.
     */
    @Override
    public void handlePushNotification(String title, int msg_type, int msg_id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getResources().getText(R.string.pushmessage)).setCancelable(false)
                        .setPositiveButton(title, null).show();
                try {
                    JSONObject props = new JSONObject();
                    if(msg_type < 1){
                        props.put("type", "News");
                    } else if (msg_type == 1) {
                        props.put("type", "Event_Mentioned");
                    } else if (msg_type == 2) {
                        props.put("type", "Company_Mentioned");
                    }
                } catch(JSONException e){

                }
            }
        });
    }
    /**
     * Request code whose result onRequestPermissionsResult handles; other codes are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * Registered so that a camera and storage grant can call init on it.
     */
    public void setScanningFragment(ScanFragment scanningFragment) {
        scFrag = scanningFragment;
    }

    /**
     * Index 0 is read as camera and index 1 as storage; with fewer than two results the last
     * branch reports both as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                Log.d("MY", "ON REQUEST PERMISSIONS RESULT: " + scFrag);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // both camera and storage permissions granted
                    if(scFrag != null) scFrag.init();
                    Toast.makeText(getApplicationContext(), getString(R.string.permissionsgranted), Toast.LENGTH_LONG).show();
                } else if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(getApplicationContext(), getString(R.string.cameradenied), Toast.LENGTH_LONG).show();
                } else if(grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(getApplicationContext(), getString(R.string.storagedenied), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.camerastoragedenied), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Fragments that registered themselves for permission and login results; null until they do.
     */
    ScanFragment scFrag = null;
    CabinetFragment cabFrag = null;

    /**
     * Starts cls with request code 1; onActivityResult checks only the result code.
     */
    public void callActivity(Class<?> cls) {
        Intent redirectActivity = new Intent(this, cls);
        startActivityForResult(redirectActivity, 1);
    }

    /**
     * data is read only for RESULT_OK, and a LOGGEDIN extra of true refreshes the registered
     * cabinet fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            boolean loggedin = data.getBooleanExtra("LOGGEDIN", false);
            if (loggedin) {
                Log.d("MainActivity", "LOGGED IN!!!");
                if (cabFrag != null) {
                    cabFrag.refresh();
                }
            }
        }
    }

    /**
     * Registered so that a successful login started through callActivity refreshes it.
     */
    public void setCabinetFragment(CabinetFragment cabinetFragment) {
        cabFrag = cabinetFragment;
    }
}
