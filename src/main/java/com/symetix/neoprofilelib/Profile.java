/*
 * Holds the app's login, cookie and synchronisation state in static fields, and moves registration
 * records and leads between local SQLite databases, a server and an optional local router. Login
 * runs through UserLoginTask or the saved-cookie overload of loginToServer, then getZones,
 * getZonesLocal or pingNexpo; a good answer calls setLoggedIn and restartSynch. restartSynch puts
 * a Syncher on the scheduler, and each run chains downloadBaseLocal, downloadBase,
 * downloadSynchLocal, downloadSynch and uploadSynch, paging by timestamps kept in
 * SharedPreferences under a prefix plus currentExpoId, then re-arms itself on a Timer. Login and
 * synch listeners are told of state changes and refreshes. context, settings and the database
 * helpers must be assigned before most methods run.
 */
package com.symetix.neoprofilelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.PackUtils;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.utils.AppUtils;
import com.symetix.neoapplib.utils.CookiesHolder;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoapplib.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

	/**
	 * Read only by rememberNexpoLogin, which returns at once when it is set.
	 */
	public static boolean BOXAPI_CLIENT = false;
	/**
	 * Also picks the short track request in downloadSynch, lets downloaded leads without a "uu"
	 * object be stored, and adds no_need_data to lead uploads.
	 */
	public static boolean WITH_FULL_BASE = true; //keep the full registration base locally
	public static boolean WITH_FULL_SETTINGS = false;
	/**
	 * When false, Syncher passes skipLocal=true, so every router request in the synch chain is
	 * skipped; it also gates the local-router login fallback in UserLoginTask.
	 */
	public static boolean WITH_LOCAL_ROUTER = false; //send lead information data to LocalRouter (if available)
	/**
	 * When false, the zone whose uid equals currentExpoId is chosen instead; if none matches, no
	 * database is opened and login ends with INVALID_RESPONSE.
	 */
	public static boolean GET_EXPOUID_FROM_ZONE = true; //take the expo UID from the first zone instead of matching the current one
	
	private static final String TAG = "Profile";

	/**
	 * Needed for string resources in getLoginError and for the asset copies in setCurrentExpoId,
	 * so it must be set before either runs.
	 */
	public static Context context;

    /**
     * myDbHelper holds favourites and notes; leadsDbHelper is the per-expo leads database that
     * setCurrentExpoId replaces and the synch chain reads and writes while holding
     * leadsDbHelperSynchLocker.
     */
    public static  DataBaseSupporter myDbHelper, leadsDbHelper;
    public static BarcodeDatabaseHelper barcodeDbHelper;
    /**
     * Replaced only when restartSynch gets a non-null helper; profileServerSynch and the
     * two-argument uploadSynch read it.
     */
    private static BarcodeDatabaseHelper profBarcodeDbHelper;
    private static CookieManager msCookieManager = null;

    /**
     * Written only by setLoggingIn, setNotLoggedIn and setLoggedIn, each of which notifies login
     * listeners only when the value really changes.
     */
    private static LoggedInState loggedIn = LoggedInState.NOT_LOGGED_IN;
    private static LoginErrors loginError = null;
    /**
     * Filled by UserLoginTask only when it falls back to the local router, so each Syncher pass
     * can retry the server login; getZonesFromJSONArray clears them after a successful server
     * login.
     */
    private static String loggingInEmail = null, loggingInPassword = null;
    private static boolean loggingInRememberCred = false, loggingInWithZones = false;
    /**
     * Set by getZonesFromJSONArray's local path through getZonesLocal and cleared by logout; while
     * true, Syncher keeps re-arming and a later network failure in UserLoginTask restores
     * LOGGED_IN.
     */
    private static boolean locallyLoggedIn = false; //when user is logged in via the local router

    private static boolean stopSynching = false;

    /**
     * URL prefix; while non-null, getCookies persists the three ak-triple-cred cookies from any
     * response whose URL starts with it. It is set just before a login request and reset to null
     * right after.
     */
    private static String saveCredCookies = null;

    /**
     * Set to true after any zone response and to false after pingNexpo; the parameters of
     * loginToServer and UserLoginTask with the same name hide it.
     */
    private static boolean with_zones = false;
    /**
     * Id of the zone whose leads database was opened, or -1 before that; it filters every leads
     * query and names the zone sent to the server.
     */
    private static long activeScanZone = -1;

    /**
     * Single thread that runs the first Syncher after each restartSynch; later runs happen on the
     * thread of resynchTimer.
     */
    public static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Token of the Syncher allowed to run next; -1 matches the one restartSynch schedules, and any
     * Syncher holding another id does nothing when it fires.
     */
    public static AtomicInteger synchId = new AtomicInteger(-1);
    /**
     * True while a Syncher pass is in progress; restartSynch returns early and an overlapping
     * Syncher skips its work while it is set.
     */
    public static AtomicBoolean synchRunning = new AtomicBoolean(false);
    private final static Random rand = new Random();

    /**
     * The Timer holding the next periodic Syncher; setNotLoggedIn cancels it so periodic synching
     * stops after a logout or failed login.
     */
    private static Timer resynchTimer;

    private static String currentExpoId = null;
    private static String currentOrgId = null;
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is iterating
     * them.
     */
    private static List<LoginListener> loginListeners = new CopyOnWriteArrayList<LoginListener>();
    private static List<SynchListener> synchListeners = new CopyOnWriteArrayList<SynchListener>();


    /**
     * Rebuilt by getZonesFromJSONArray while holding leadsDbHelperSynchLocker; the first entry's
     * id is what getZone returns.
     */
    private static List<Zone> currentZones = new ArrayList<Zone>();
    /**
     * Manager of the chosen zone whose pseudonym matches the login name, or null if none matched.
     */
    private static Manager currentManager = null;
    /**
     * Stores saved credential cookies and all synch timestamps; the download methods call getLong
     * on it without a null check, and Syncher starts that chain only when it is set.
     */
    private static SharedPreferences settings;

    /** Time key of last full synch **/
    private final static String cPrefLastBaseSynch_ = "lastBaseSynch_";
	/** Time key of last full local synch **/
    private final static String cPrefLastLocalBaseSynch_ = "lastLocalBaseSynch_";

    /** Time key of last down leads synch **/
    private final static String cPrefLastDownLeadSynch_ = "lastDownLeadSynch_";
    /** Time key of last down leads local synch **/
    private final static String cPrefLastDownLeadLocalSynch_ = "lastDownLeadLocalSynch_";
    
	/**
	 * Used only by getRandTicket, which locks on this instance.
	 */
	private static SecureRandom _slowRandom = new SecureRandom();

    public final static String PREFS_NAME = "ProfilePrefs";
	private static final String COOKIES_HEADER = "Set-Cookie";
    
    /**
     * Must be called before login if credentials are to be remembered, and before synching, since
     * Syncher skips the base download when no preferences are set.
     */
    public static void setSharedPreferences(SharedPreferences s){
    	settings = s;
    }

    /**
     * Used only as a monitor: it guards replacing leadsDbHelper, rebuilding currentZones and the
     * whole synch chain run by Syncher.
     */
    public static Long leadsDbHelperSynchLocker = new Long(0);

    /**
     * Returns 0 when no zones are loaded, unlike getActiveScanZone, which reports -1; with
     * GET_EXPOUID_FROM_ZONE false the two can name different zones.
     */
    public static long getZone(){
    	return currentZones.size() > 0 ? currentZones.get(0).id : 0;
    }
    
    public static Manager getManager(){
        return currentManager;
    }

    /**
     * Yields -1 when no manager matched the login pseudonym.
     */
    public static long getManagerId(){
        Manager m = getManager();
        Log.d(TAG, "getManagerId: "+ m);
        long mId = -1;
        if (m != null)
            mId = m.id;
        return mId;
    }

	/**
	 * Ignores a listener already present by equals, so adding one twice still gives a single
	 * updateLoginState call per change.
	 */
	public static void addLoginListener(LoginListener loginListener){
        for (LoginListener sl : loginListeners){
            if (sl.equals(loginListener)){
                return;
            }
        }
	    loginListeners.add(loginListener);
	}
	
	public static void removeLoginListener(LoginListener loginListener){
		loginListeners.remove(loginListener);
	}

	/**
	 * Same de-duplication by equals as addLoginListener; each refresh or finishedSynch reaches a
	 * listener once.
	 */
	public static void addSynchListener(SynchListener synchListener){
        for (SynchListener sl : synchListeners){
            if (sl.equals(synchListener)){
                return;
            }
        }
	    synchListeners.add(synchListener);
	}
	
	public static void removeSynchListener(SynchListener synchListener){
		synchListeners.remove(synchListener);
	}

	/**
	 * Called on the UI thread by UserLoginTask.onPreExecute; while the state is LOGGING_IN both
	 * loginToServer overloads return without doing anything.
	 */
	private static void setLoggingIn(){
        Log.d(TAG, "SET LOGGING IN");
        if (Profile.loggedIn != LoggedInState.LOGGING_IN){
            Profile.loggedIn = LoggedInState.LOGGING_IN;
            for (LoginListener ll : loginListeners)
                ll.updateLoginState();
        }
    }

    /**
     * A null error prints a stack trace for diagnosis but still changes the state. When the state
     * is already NOT_LOGGED_IN nothing happens, so loginError keeps the earlier value and no
     * listener is called. INVALID_CREDENTIALS also wipes the saved credential cookies, and the
     * resynch timer is cancelled so no further periodic Syncher fires.
     */
    private static void setNotLoggedIn(LoginErrors error){
        Log.d(TAG, "NOT LOGGED IN: " + error);
        if (error == null){
            try {
                throw new Exception("setNotLoggedIn");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if (Profile.loggedIn != LoggedInState.NOT_LOGGED_IN){
            Profile.loggedIn = LoggedInState.NOT_LOGGED_IN;
            loginError = error;
            for (LoginListener ll : loginListeners)
                ll.updateLoginState();
            if (error == LoginErrors.INVALID_CREDENTIALS){
                forgetCookies();
            }
            if (resynchTimer != null)
            	resynchTimer.cancel();
        }
    }
	
	private static void setLoggedIn(){
        Log.d(TAG, "SET LOGGED IN");
        if (Profile.loggedIn != LoggedInState.LOGGED_IN){
            Profile.loggedIn = LoggedInState.LOGGED_IN;
            for (LoginListener ll : loginListeners)
                ll.updateLoginState();
        }
    }

    public static LoggedInState getLoggedInState(){
        return loggedIn;
    }

    /**
     * Maps the stored error to a localized message; returns null after a null-error logout or when
     * no error is stored.
     */
    public static String getLoginError(){
        if (loginError != null){
            if (loginError == LoginErrors.INVALID_CREDENTIALS)
                return context.getString(R.string.profile_invalid_credentials);
            else if (loginError == LoginErrors.INVALID_RESPONSE)
                return context.getString(R.string.profile_invalid_response);
            else if (loginError == LoginErrors.NO_CONNECTION)
                return context.getString(R.string.profile_no_connection);
        }
        return null;
    }

    /**
     * Wraps the static setCookies and getCookies in a CookiesHolder, so every request sharing this
     * holder shares the one cookie store.
     */
    public static CookiesHolder getCookiesHolder(){
        return new CookiesHolder(){
        	@Override
			public void getCookies(HttpURLConnection conn) {
        		Profile.getCookies(conn);
			}
        	@Override
			public void setCookies(HttpURLConnection conn) {
        		Profile.setCookies(conn);
			}
        };
    }

	public static synchronized void setCookies(HttpURLConnection conn) {
        Log.d(TAG, "SET COOKIES");
		if (msCookieManager == null){
			msCookieManager = new CookieManager();
		}
		try {
			String host = DataSettings.getHost();
			if (host.startsWith("http://"))
				host = host.substring(7);
			Log.d(TAG, "COOKIES HOST: " + host);
			if (msCookieManager.getCookieStore().get(new URI(host)).size() > 0){
                Log.d(TAG, "HAS COOKIES");
                Log.d(TAG, "COOKIES COUNT: " + msCookieManager.getCookieStore().getCookies().size());
				conn.setRequestProperty("Cookie",
						TextUtils.join(";",  msCookieManager.getCookieStore().getCookies()));
            }
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

    /**
     * Each Set-Cookie header goes into the shared store under the stripped host. When the request
     * URL starts with saveCredCookies, the three ak-triple-cred cookies are also written to
     * preferences with their max age under the name plus "__maxAge", and the editor is committed
     * once after the loop.
     */
    public static synchronized void getCookies(HttpURLConnection conn){
    	if (msCookieManager == null){
			msCookieManager = new CookieManager();
		}
        List<String> cookiesHeader = conn.getHeaderFields().get(COOKIES_HEADER);
        if (cookiesHeader != null) {
            boolean saveCreds = false;

            if (saveCredCookies != null && conn.getURL().toString().startsWith(saveCredCookies)){
            	saveCreds = true;
            }
            Log.d(TAG, "GETTING COOKIES: " + saveCreds + " " + saveCredCookies);

            SharedPreferences.Editor editor = null;
            
            if (settings != null)
            	editor = settings.edit();
            
            try {
	            for (String cookie : cookiesHeader) {
	            	
                    // HttpCookie.parse can return several cookies from one header; only the first
                    // is kept.
                    HttpCookie c = HttpCookie.parse(cookie).get(0);
                    Log.d(TAG, c.getName());
                    Log.d(TAG, c.getComment() + " " + c.getCommentURL());
                    Log.d(TAG, c.getDomain() + " " + c.getPath());
                    Log.d(TAG, c.getPortlist() + " " + c.getDiscard() + " " + c.getMaxAge());
                    Log.d(TAG, "");
                    Log.d(TAG, "");
    	            
                	String host = DataSettings.getHost();
                	if (host.startsWith("http://"))
                		host = host.substring(7);
                	Log.d(TAG, "COOKIES HOST: " + host);
                	msCookieManager.getCookieStore().add(new URI(host), c);
                    String cookieName = c.getName();
                    if (saveCreds && editor != null &&
                    		(cookieName.equals("ak-triple-cred-serial") || cookieName.equals("ak-triple-cred-email") ||
    	            			cookieName.equals("ak-triple-cred-token"))){
	            		editor.putString(cookieName, c.getValue());
	            		editor.putLong(cookieName + "__maxAge", c.getMaxAge());
                        Log.d(TAG, "Added new cookie");
	            	}
	            }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (saveCreds && editor != null)
            	editor.commit();
        }
    }

    /**
     * Switches to the leads database of the given expo: copies a template leads.sqlite from assets
     * into the expo's folder if missing, copies leads.zip into the main directory if there is no
     * leads folder, then closes and reopens leadsDbHelper on that file. It returns false only for
     * a null or blank id, after closing the current helper; a non-blank id always yields true,
     * even if the file still does not exist.
     */
    public static boolean setCurrentExpoId(String curExpoId){
        Log.d(TAG, "SET CURRENT EXPO UID: " + curExpoId);
        currentExpoId = curExpoId;
        boolean dbExists = true;

        if (currentExpoId != null && !currentExpoId.trim().isEmpty()) {
            rememberNexpoLogin();
            if (!new File(DataSettings.getLocationsPath() + currentExpoId, "leads.sqlite").exists()){
                PackUtils.copyFromAssets(
                        context.getAssets(),
                        "leads.sqlite",
                        DataSettings.getLocationsPath() + currentExpoId,
                        false);
            }

            if (!new File(DataSettings.getMainDir() + "/leads").exists()){
                PackUtils.copyFromAssets(
                        context.getAssets(),
                        "leads.zip",
                        DataSettings.getMainDir(), true);
            }

            if (new File(DataSettings.getLocationsPath() + currentExpoId, "leads.sqlite").exists())
                synchronized (leadsDbHelperSynchLocker){
                    if (leadsDbHelper != null)
                        leadsDbHelper.close();
                    leadsDbHelper = new DataBaseSupporter(
                            context,
                            DataSettings.getLocationsPath() + currentExpoId + "",
                            "leads.sqlite");
                    leadsDbHelper.openDataBase();
                }
        } else {
            dbExists = false;
            synchronized (leadsDbHelperSynchLocker){
                if (leadsDbHelper != null)
                    leadsDbHelper.close();
            }
        }
        return dbExists;
    }

    public static String getCurrentExpoId(){
        return currentExpoId;
    }
    
    public static void setCurrentOrgId(String curOrgId){
        currentOrgId = curOrgId;
    }

    public static String getCurrentOrgId(){
        return currentOrgId;
    }

    private static void rememberNexpoLogin(){
        if (BOXAPI_CLIENT)
            return;
    }

    /**
     * Silent re-login from saved cookies: only when all three ak-triple-cred values are stored are
     * they put back into the cookie store, with their saved max ages, and the zone or auth check
     * is run on the calling thread with no tokens, the stored email serving as pseudonym. With
     * nothing saved it does nothing and the state stays as it was; unlike UserLoginTask it does
     * not move the state to LOGGING_IN first.
     */
    public static synchronized void loginToServer(boolean with_zones){
        if (Profile.loggedIn == LoggedInState.LOGGING_IN)
            return;

        boolean hasCookies = false;
        String serial = null, email = null, token = null, pseudonym = null;
        long serial_maxAge = 0, email_maxAge = 0, token_maxAge = 0;
        if (settings != null){
            serial = settings.getString("ak-triple-cred-serial", null);
            serial_maxAge = settings.getLong("ak-triple-cred-serial__maxAge", 0);            
            email = settings.getString("ak-triple-cred-email", null);
            email_maxAge = settings.getLong("ak-triple-cred-email__maxAge", 0);            
            token = settings.getString("ak-triple-cred-token", null);
            token_maxAge = settings.getLong("ak-triple-cred-token__maxAge", 0);
            if (serial != null && email != null && token != null){
            	pseudonym = email;
    			if (msCookieManager == null){
    				msCookieManager = new CookieManager();
    			}
    			try{
	            	HttpCookie c0 = new HttpCookie("ak-triple-cred-serial", serial);
	            	c0.setMaxAge(serial_maxAge);
	            	msCookieManager.getCookieStore().add(new URI("expo-server.example"), c0);
	
	    			HttpCookie c1 = new HttpCookie("ak-triple-cred-email", email);
	    			c1.setMaxAge(email_maxAge);
	            	msCookieManager.getCookieStore().add(new URI("expo-server.example"), c1);
	
	    			HttpCookie c2 = new HttpCookie("ak-triple-cred-token", token);
	    			c2.setMaxAge(token_maxAge);
	            	msCookieManager.getCookieStore().add(new URI("expo-server.example"), c2);
	            	hasCookies = true;
    			} catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (hasCookies){
	        if (with_zones)
	        	getZones(null, null, pseudonym, false);
	        else
	    		pingNexpo(null, null, pseudonym, false);
        }

    }
    
    /**
     * Runs UserLoginTask through AppUtils.execute; the single empty string is only the task's
     * varargs parameter and is never read.
     */
    public static void loginToServer(String email, String password, boolean rememberCredentials, boolean with_zones){
        Log.d(TAG, "CALL loginToServer");
        if (Profile.loggedIn == LoggedInState.LOGGING_IN)
            return;
        Log.d(TAG, "CALL loginToServer 2");
        AppUtils.execute(new UserLoginTask(email, password, rememberCredentials, with_zones), new String[]{""});
    }

	/**
	 * Requests the zone list, sending the temporary token and its email only when given; the
	 * saved-cookie path passes null and relies on the cookies. With rememberCredentials set,
	 * saveCredCookies is pointed at the zones URL so getCookies persists the credential cookies
	 * from this response. An IOException ends with NO_CONNECTION and a JSONException with
	 * INVALID_RESPONSE.
	 */
	private static void getZones(String token, String token_uname, String pseudoname, boolean rememberCredentials){
        try {

            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            if (token != null)
            	params.add(new Pair<String, String>("ak-fivesec-token", token));
            if (token_uname != null)
            	params.add(new Pair<String, String>("ak-fivesec-token-email", token_uname));
            params.add(new Pair<String, String>("uid", Profile.getCurrentExpoId()));
            params.add(new Pair<String, String>("org_uid", Profile.getCurrentOrgId()));

            params.add(new Pair<String, String>("ak-fivesec-token-remember-credentials", "" + rememberCredentials));
            Log.d(TAG, "Logging in rememberCredentials: " + rememberCredentials);
            if (rememberCredentials)
            	saveCredCookies = DataSettings.getServerZones();
            JSONArray obj = (JSONArray)JSONGetter.getJSON(DataSettings.getServerZones(),
                    HttpReqType.GET, params, -1, -1, true).key;
            
            saveCredCookies = null;
            getZonesFromJSONArray(obj, pseudoname, false);
	    } catch (IOException e) {
            setNotLoggedIn(LoginErrors.NO_CONNECTION);
            e.printStackTrace();
	    } catch (JSONException e) {
            setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
            e.printStackTrace();
        }
	}
	
	/**
	 * Login through the local router with a 4 second connect and read timeout. An array answer is
	 * treated as the zone list, and locallyLoggedIn is set only if that made the state LOGGED_IN;
	 * an object whose status is "invalid_cred" gives INVALID_CREDENTIALS; any other answer gives
	 * INVALID_RESPONSE.
	 */
	private static void getZonesLocal(String email, String password){
        try {

            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

            params.add(new Pair<String, String>("email", email));
            params.add(new Pair<String, String>("pass", password));
            params.add(new Pair<String, String>("org_uid", Profile.getCurrentOrgId()));

            Object obj = JSONGetter.getJSON(DataSettings.getLocalRouterHost() + "locallogin/getzones",
                    HttpReqType.POST, params, 4000, 4000, true).key;
            if (obj instanceof JSONArray){
            	JSONArray jsonArr = (JSONArray)obj;
            	getZonesFromJSONArray(jsonArr, email, true);
            	if (loggedIn == LoggedInState.LOGGED_IN){
            		locallyLoggedIn = true;
            	}
            } else if (obj instanceof JSONObject){
            	JSONObject jsonObj = (JSONObject)obj; 
            	//error: invalid cred
            	if (jsonObj.has("status") && jsonObj.getString("status").equals("invalid_cred")){
                    setNotLoggedIn(LoginErrors.INVALID_CREDENTIALS);
            	} else {
                    setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
            	}
            } else {
                setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
            }
	    } catch (IOException e) {
            setNotLoggedIn(LoginErrors.NO_CONNECTION);
            e.printStackTrace();
	    } catch (JSONException e) {
            setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
            e.printStackTrace();
        }
	}
	
	/**
	 * Rebuilds currentZones, picks one zone, opens its leads database through setCurrentExpoId,
	 * and records activeScanZone and the manager whose pseudonym equals pseudoname. Example: with
	 * GET_EXPOUID_FROM_ZONE true and two zones returned, the first zone's uid becomes
	 * currentExpoId. Login succeeds only if that database call returns true; an empty list, no
	 * matching zone or a zone without uid all end in INVALID_RESPONSE.
	 */
	private static void getZonesFromJSONArray(JSONArray arr, String pseudoname, boolean local) throws JSONException{
		boolean dbInited = false;
		//global lock of leadsDbHelper
    	synchronized (leadsDbHelperSynchLocker){
    		currentZones.clear();
	        for (int i = 0; i < arr.length(); i++){
	            JSONObject zoneObj = arr.getJSONObject(i);
	            // Entries missing id, uid or managers are dropped without error.
	            if (zoneObj.has("id") && zoneObj.has("uid") && zoneObj.has("managers")){
	            	JSONArray mArr = zoneObj.getJSONArray("managers");
	            	// Sized to the full managers array, so a manager lacking id or pseudonym
	            	// leaves a null slot that the pseudonym search below skips.
	            	Manager [] managers = new Manager[mArr.length()];
	            	for (int m = 0; m < mArr.length(); m++){
	            		JSONObject manObj = mArr.getJSONObject(m);
	            		if (manObj.has("id") && manObj.has("pseudonym")){
	            			String name = "";
	            			if (manObj.has("name"))
	            				name = manObj.getString("name");
	            			managers[m] = new Manager(manObj.getLong("id"), manObj.getString("pseudonym"), name);
	            		}
	            	}
	            	
	            	String zoneName = "";
	            	if (zoneObj.has("name"))
	            		zoneName = zoneObj.getString("name");
	            	currentZones.add(new Zone(zoneObj.getLong("id"),
	            			managers, zoneName, zoneObj.getString("uid")));
	            }
	        }
	        Log.d(TAG, "CURRENT ZONES SIZE: " + currentZones.size());
	        // Stays -1 when the list is empty or, with matching by expo UID, when no zone uid
	        // equals currentExpoId.
	        int curZi = -1;
	        if (currentZones.size() > 0){
	        	if (GET_EXPOUID_FROM_ZONE)
	        		curZi = 0;
	        	else if (getCurrentExpoId() != null){ //try to find zone that matches current expo UID
	        		for (int z = 0; z < currentZones.size(); z++){
	        			if (getCurrentExpoId().equals(currentZones.get(z).uid)){
	        				curZi = z;
	        				break;
	        			}
	        		}
	        	}
	        	
	        	if (curZi > -1){
	                if (currentZones.get(curZi).uid != null){
				        dbInited = setCurrentExpoId(currentZones.get(curZi).uid);
	                }
			        if (dbInited){
	                    activeScanZone = currentZones.get(curZi).id;
	                    //select currentManager based on pseudoname
	                    currentManager = null;
	                    for (int m = 0; m < currentZones.get(curZi).managers.length; m++){
	                    	Manager man = currentZones.get(curZi).managers[m];
	                    	if (man != null && pseudoname.equals(man.pseudonym)){
	                    		currentManager = man;
	                    		break;
	                    	}
	                    }
			        }
	        	}
	        }
    	}

        // Runs after the lock is released, so listeners and restartSynch are never called while
        // this thread holds leadsDbHelperSynchLocker.
        if (!dbInited){
            setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
        } else {
            Log.d(TAG, "DB WAS INITED");
            // A local login keeps the email and password so Syncher can retry the server login on
            // each pass.
            if (!local){
        	 //we will not need login/pass from now on, as we are already logged in
	        	Profile.loggingInEmail = null;
	        	Profile.loggingInPassword = null;
            }
            setLoggedIn();
            restartSynch(null);
        }

        if (currentExpoId != null)
            rememberNexpoLogin();
        // Set even when login failed, since it only records that the zone form of login was used.
        with_zones = true;
	}
	
	/**
	 * Checks the session at auth/check without loading zones; with rememberCredentials set,
	 * credential cookies from this response are persisted through saveCredCookies. Zones,
	 * activeScanZone and the leads database are left as they were.
	 */
	private static void pingNexpo(String token, String token_uname, String pseudoname, boolean rememberCredentials){
        try {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            if (token != null)
            	params.add(new Pair<String, String>("ak-fivesec-token", token));
            if (token_uname != null)
            	params.add(new Pair<String, String>("ak-fivesec-token-email", token_uname));
            params.add(new Pair<String, String>("ak-fivesec-token-remember-credentials", "" + rememberCredentials));
            if (rememberCredentials){
            	saveCredCookies = DataSettings.getHost() + "auth/check";
            }
            JSONObject obj = (JSONObject)JSONGetter.getJSON(DataSettings.getHost() + "auth/check",
                    HttpReqType.GET, params, -1, -1, true).key;
            
            saveCredCookies = null;
            
            // A response with loggedin true logs in; any other answer or error ends the attempt.
            if (obj.has("loggedin") && obj.getBoolean("loggedin")) {
                setLoggedIn();
                restartSynch(null);
            } else {
                setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
            }
            with_zones = false;
        } catch (IOException e) {
            setNotLoggedIn(LoginErrors.NO_CONNECTION);
            e.printStackTrace();
        } catch (JSONException e) {
            setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
            e.printStackTrace();
        }		
	}
	
    /**
     * The logout request is best effort: any exception is only printed, and the state then always
     * becomes NOT_LOGGED_IN with a null error, so getLoginError returns null. Resetting synchId to
     * -1 makes a Syncher already waiting on the timer skip its work, since its id lies in 0..999.
     */
    public static void logout(){
    	locallyLoggedIn = false;
        try {

            Object o = JSONGetter.getJSON(DataSettings.getSecureHost() + "auth/logout",
                    HttpReqType.POST, new ArrayList<Pair<String, String>>(), -1, -1, true).key;
            Log.d("LOGOUT", "LOGOUT PRESSED: " + o + " " + synchListeners.size());
            if (o instanceof JSONObject){
                Log.d("LOGOUT", "LOGOUT PRESSED: " + o);
            }
            for (SynchListener sl : synchListeners){
                Log.d("LOGOUT", "LOGOUT REFRESH: " + sl);
                sl.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setNotLoggedIn(null);
        synchId.set(-1);
    }
    
    /**
     * Removes only the three ak-triple-cred cookies and their max-age entries, from preferences
     * and from the cookie store; other cookies stay.
     */
    public static synchronized void forgetCookies(){
        if (settings != null){
        	SharedPreferences.Editor editor = settings.edit();
            editor.remove("ak-triple-cred-serial");
            editor.remove("ak-triple-cred-serial__maxAge");
            editor.remove("ak-triple-cred-email");
            editor.remove("ak-triple-cred-email__maxAge");
            editor.remove("ak-triple-cred-token");
            editor.remove("ak-triple-cred-token__maxAge");
            editor.commit();
        }
        if (msCookieManager != null){
            // A copy is walked: a store may hand out a live view of its cookies.
            for (HttpCookie c : new ArrayList<HttpCookie>(msCookieManager.getCookieStore().getCookies())){
                String cookieName = c.getName();
                if (cookieName.equals("ak-triple-cred-serial") || cookieName.equals("ak-triple-cred-email") ||
                		cookieName.equals("ak-triple-cred-token")){
	            	// A null URI asks the store to remove the cookie regardless of the host it was
	            	// filed under.
	            	msCookieManager.getCookieStore().remove(null, c);
	            }
            }
        }
    }

    /**
     * Reports -1 until a zone's leads database has been opened by getZonesFromJSONArray.
     */
    public static long getActiveScanZone(){
        return activeScanZone;
    }

    /**
     * Returns the same fixed JSON array of three string field rules, with ru and en labels, for
     * any zid.
     */
    public static String getLeadFieldRulesForZone(long zid){
        return "[{\"type\":\"string\",\"path\":[\"surname\"],\"id\":\"surname\",\"ru\":\"Фамилия\",\"en\":\"Surname\"," +
        		"\"tree\":false,\"show_tree\":true,\"report_variants\":true,\"showinleadgen\":true,\"cells_num\":1},"+ 
    			"{\"type\":\"string\",\"path\":[\"name\"],\"id\":\"name\",\"ru\":\"Имя\",\"en\":\"Name\"," +
        		"\"tree\":false,\"show_tree\":true,\"report_variants\":true,\"showinleadgen\":true,\"cells_num\":1},"+ 
    			"{\"type\":\"string\",\"path\":[\"patronymic\"],\"id\":\"patronymic\",\"ru\":\"Отчество\",\"en\":\"second name\"," +
        		"\"tree\":false,\"show_tree\":true,\"report_variants\":true,\"showinleadgen\":true,\"cells_num\":1}]";
    }

    /**
     * If a pass is already running this only swaps in the helper. Otherwise synchId becomes -1 and
     * a Syncher with id -1 runs at once; any Syncher still waiting on the timer holds an id in
     * 0..999, so it no longer matches and does nothing when it fires.
     */
    public static synchronized void restartSynch(BarcodeDatabaseHelper barcodeDbHelper){
        if (barcodeDbHelper != null)
        	profBarcodeDbHelper = barcodeDbHelper;
        Log.d(TAG, "restartingsynch: " + synchRunning.get());
        if (synchRunning.get())
            return;
        Log.d(TAG, "restartingsynch");
        synchId.set(-1);
        scheduler.schedule(new Syncher(-1, profBarcodeDbHelper), 0, TimeUnit.SECONDS);
    }
    
    /**
     * Extends TimerTask so the same task type can run on the scheduler and on resynchTimer.
     */
    static class Syncher extends TimerTask {
        private final int synch_id;
        private final BarcodeDatabaseHelper barcodeDbHelper;

        public Syncher(int synch_id, BarcodeDatabaseHelper barcodeDbHelper){
            this.synch_id = synch_id;
            this.barcodeDbHelper = barcodeDbHelper;
        }

        @Override
        public void run()
        {
        	Log.d(TAG, "RESTART SYNCH " + synch_id + " " + synchId.get() +
        			" " + synchRunning.get());
            // getAndSet claims the run atomically, so of two matching tasks only the first to
            // arrive does the work.
            if (synch_id == synchId.get() &&
                    !synchRunning.getAndSet(true)){
            	Log.d(TAG, "RUNNING SYNCH" );
                // pick a new id in 0..999 that differs from the current one
            	int nextRandomId;
            	do {
            		nextRandomId = rand.nextInt(1000);
            	} while (nextRandomId == synch_id);
                // The next Syncher carries this id; a restartSynch in between resets synchId to -1
                // and so turns that Syncher into a no-op.
                synchId.set(nextRandomId);
                	
            	// The whole download and upload chain runs on this thread while holding the lock,
            	// so setCurrentExpoId and zone rebuilding wait until it ends.
            	synchronized (leadsDbHelperSynchLocker){
            		if (leadsDbHelper != null && Profile.loggedIn == LoggedInState.LOGGED_IN &&
            			currentZones.size() > 0) {
            			long currentZone = currentZones.get(0).id;
	                    Log.d(TAG, "currentZone: " + currentZone);
            			if (WITH_FULL_BASE){
	                		if (settings != null){
		                		Log.d(TAG, "RETRY LOGIN: " + loggingInEmail);
		                		// Retries the server login after a local-router login; the call
		                		// starts an asynchronous task and returns at once.
		                		if (loggingInEmail != null && loggingInPassword != null)
		                			loginToServer(loggingInEmail, loggingInPassword,
		                					loggingInRememberCred, loggingInWithZones);
	                			long lastSynchT = settings.getLong(cPrefLastLocalBaseSynch_ + Profile.currentExpoId, 0);

	        	                // 20 is the page size later used for the lead upload and 100 the
	        	                // page size for base downloads; skipLocal is true when no local
	        	                // router is used.
	        	                downloadBaseLocal(20, 100, lastSynchT, false, !WITH_LOCAL_ROUTER);
	                		}
	                	}
            		}
            	}


                Log.d(TAG, "Network synching finished: " + String.valueOf(Profile.loggedIn));
                // Cleared before re-arming, so a restartSynch arriving from now on can start a
                // fresh pass.
                synchRunning.set(false);
                
                // The previous Timer is cancelled, so resynchTimer holds the only live one. That is
                // the one setNotLoggedIn cancels.
                if (resynchTimer != null)
                    resynchTimer.cancel();
                // A new Timer starts its own thread; the periodic runs happen there, not on the
                // scheduler.
                resynchTimer = new Timer();
	            long repeat =  60000;// 1 minute
                
                // Re-arms for another pass 60 seconds later while logged in on either path;
                // otherwise synchId returns to -1 so the next restartSynch starts cleanly.
                if (loggedIn == LoggedInState.LOGGED_IN || locallyLoggedIn) {
                    Log.d(TAG, "SYNCH SCHEDULED");
	            	resynchTimer.schedule(new Syncher(nextRandomId, barcodeDbHelper), repeat);
                } else {
	            	Log.d(TAG, "SYNCH STOPPED");
                    synchId.set(-1);
                }
            }
        }
    }

	/**
	 * Representation of download and upload process, performed serially - one should begin only when the previous has finished.
	 */
	private static void downloadBaseLocal(final int limit, final int limitBase, final long lastLocalBaseSynch,
			boolean wasUpdated, boolean skipLocal) {
		// from_time is the last saved local timestamp, limit the page size and eid the current
		// expo. Example with limitBase 100: a page of 100 rows makes saveDataArray ask for a
		// repeat with the newly saved timestamp; a page of 40 moves on to downloadBase.
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("from_time", lastLocalBaseSynch + ""));
		params.add(new Pair<String, String>("limit", limitBase + ""));
		params.add(new Pair<String, String>("eid", currentExpoId));

		try {
			if (!skipLocal){
				try {
					// Standard order: first from local, then from "UniRegUser", then from "ScanUserRef".
					JSONObject o = (JSONObject) JSONGetter.getJSON(DataSettings.getLocalRouterHost() + "tracked",
							HttpReqType.POST, params, 2000, 2000, true).key;
					Log.d(TAG, "LOCAL BASE DOWNLOAD");
					
					final Pair<Boolean, Boolean> upd_repeat = saveDataArray(o, wasUpdated, 
								limitBase, lastLocalBaseSynch, cPrefLastLocalBaseSynch_);
					// wasUpdated is carried through the whole chain so listeners are refreshed
					// once at its end if anything changed.
					wasUpdated = upd_repeat.key;
					final boolean repeat = upd_repeat.value;

					if (repeat) {
						// The repeat reads the timestamp back from settings, where saveDataArray
						// just stored the newest ts of this page.
						long lastSynchT = settings.getLong(cPrefLastLocalBaseSynch_ + Profile.currentExpoId, 0);
						downloadBaseLocal(limit, limitBase, lastSynchT, wasUpdated, skipLocal);
					} else {
						long lastSynchT = settings.getLong(cPrefLastBaseSynch_ + Profile.currentExpoId, 0);
						downloadBase(limit, limitBase, lastSynchT, wasUpdated, skipLocal);
					}
				} catch (IOException e) {
					Log.d(TAG, "LOCAL UPLOAD SKIPPED");
					// An unreachable router marks skipLocal for every later step of this pass, so
					// no further router timeouts are waited for.
					skipLocal = true;
					long lastSynchT = settings.getLong(cPrefLastBaseSynch_ + Profile.currentExpoId, 0);
					downloadBase(limit, limitBase, lastSynchT, wasUpdated, skipLocal);
				}
			} else {
				long lastSynchT = settings.getLong(cPrefLastBaseSynch_ + Profile.currentExpoId, 0);
				downloadBase(limit, limitBase, lastSynchT, wasUpdated, skipLocal);
			}
		} catch (Exception e) {
			e.printStackTrace();
			long lastSynchT = settings.getLong(
					cPrefLastBaseSynch_ + Profile.currentExpoId, 0);
			downloadBase(limit, limitBase, lastSynchT, wasUpdated, skipLocal);
		}
	}
	
	private static void downloadBase(final int limit, final int limitBase, final long lastBaseSynch,
			boolean wasUpdated, final boolean skipLocal) {
		// Same paging as the local step, but against the server's UniRegUser track, with a json
		// request name built from currentExpoId and using the server timestamp prefix.
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("from_time", lastBaseSynch + ""));
		params.add(new Pair<String, String>("limit", limitBase + ""));
		params.add(new Pair<String, String>("json", currentExpoId + "_reg_track_request"));
		params.add(new Pair<String, String>("extraId", currentExpoId));
		
		try {
			
			Log.d(TAG, "BASE DOWNLOAD");
			
			Object o = JSONGetter.getJSON(DataSettings.getHost() + "tracked/UniRegUser",
					HttpReqType.POST, params, -1, -1, true).key;
			
			final Pair<Boolean, Boolean> upd_repeat = saveDataArray(o, wasUpdated, 
											limitBase, lastBaseSynch, cPrefLastBaseSynch_);
			wasUpdated = upd_repeat.key;
			final boolean repeat = upd_repeat.value;

			// Repeats until a page shorter than limitBase arrives, then moves on to the lead
			// download, passing the upload page size along.
			if (repeat) {
				long lastSynchT = settings.getLong(cPrefLastBaseSynch_ + Profile.currentExpoId, 0);
				downloadBase(limit, limitBase, lastSynchT, wasUpdated, skipLocal);
			} else {
				downloadSynchLocal(limit, activeScanZone, wasUpdated, skipLocal);
			}
		} catch (IOException e) {
			downloadSynchLocal(limit, activeScanZone, wasUpdated, skipLocal);
		} catch (Exception e) {
			e.printStackTrace();
			if (wasUpdated) {
				for (SynchListener sl : synchListeners) {
					sl.refresh();
				}
			}
		}
	}

	/**Save data for "arr" structure
	 * @param o Current data array object fetched from the local router or the server
	 * @param wasUpdated Previous result passed unchanged, if no changes were made
	 * @param limit The fetch limit
	 * @param lastBaseSynch Time for query
	 * @param lastBaseSynchPref The prefix of settings field to save the result's last time
	 * 
	 * @return A pair (wasUpdated, repeat) where wasUpdated is boolean, true only
	 * 		if any updates were made, and repeat is true only if we should repeat the query to get the others
	 */
	private static Pair<Boolean, Boolean> saveDataArray(Object o, boolean wasUpdated,
			long limit, long lastBaseSynch, String lastBaseSynchPref) throws JSONException {
		// Anything other than a JSONObject holding "arr" returns wasUpdated unchanged with no
		// repeat.
		boolean repeat = false;
		Log.d(TAG, "PROFILE ScanUserRef: " + o);
		Log.d(TAG, "PROFILE activeScanZone: " + activeScanZone +
				" " + currentExpoId);

		if (o instanceof JSONObject && ((JSONObject) o).has("arr")) {
			JSONArray upd_arr = ((JSONObject) o).getJSONArray("arr");
			long new_t = lastBaseSynch;
			for (int upd_i = 0; upd_i < upd_arr.length(); upd_i++) {
				JSONObject obj = null;
				// Each entry's "obj" may be a nested object or a string holding JSON; the catch
				// handles the string form.
				try {
					obj = upd_arr.getJSONObject(upd_i).getJSONObject(
							"obj");
				} catch (JSONException e) {
					String str_obj = upd_arr.getJSONObject(upd_i)
							.getString("obj");
					obj = new JSONObject(str_obj);
				}
				
				// ts sets the paging timestamp, while obj_ts, when present, is the record time
				// used to decide whether a stored row is replaced.
				long t = upd_arr.getJSONObject(upd_i).getLong("ts");
				if (t > new_t) {
					new_t = t;
				}
				long obj_t = t;
				
				if (upd_arr.getJSONObject(upd_i).has("obj_ts")) {
					obj_t = upd_arr.getJSONObject(upd_i)
							.getLong("obj_ts");
				}

				saveData(obj_t, obj);
				wasUpdated = true;
			}
			// The timestamp is written only when it advanced, so an empty page leaves the stored
			// value alone.
			if (new_t != lastBaseSynch) {
				if (settings != null) {
					SharedPreferences.Editor editor = settings.edit();
					Log.d(TAG, "UPDATE LOCAL BASE SYNCH: " + lastBaseSynchPref + currentExpoId);
					editor.putLong(lastBaseSynchPref + currentExpoId, new_t);
					editor.commit();
				}
			}
			// A full page means more may follow. Example: limit 100 with 100 entries repeats, with
			// 99 it stops; an entry that made saveData throw ends the whole page with the
			// exception.
			if (upd_arr.length() < limit) {
				Log.d(TAG, "Finish downloading base");
			} else {
				repeat = true;
			}
		}
		return new Pair<Boolean, Boolean>(wasUpdated, repeat);
	}

	/**
	 * @param obj_t Record timestamp
	 * @param theObj JSON-object representation of the base record 
	 */
	private static boolean saveData(final long obj_t, final JSONObject theObj) throws JSONException {
		// Extracts category, barcode, name, surname, uniqueId and an email from one registration
		// record, doubling single quotes for use inside SQL string literals. It writes the raw
		// record to the data table and the search fields to u_fulltext, keyed by shortcode. A
		// record without uniqueId is not stored, and the return value is always false.
		Log.d(TAG, "TRY SAVE DATA");
		int cat = -1;
		String c_n = null, email = null, bc = "", n = "", sn = "";
		String uid = null; // '<currentExpoId>'_'<shortcode>' or null
		if (theObj.has("category"))
			cat = theObj.getInt("category");
		
		if (theObj.has("subscribtion")) {
			JSONObject subscrObj = theObj.getJSONObject("subscribtion");
			if (subscrObj.has("jvrel_prop")) {
				JSONObject propObj = subscrObj.getJSONObject("jvrel_prop");
				if (propObj.has("barcode"))
					bc = propObj.getString("barcode").replaceAll("'", "''");
			}
		}
		if (theObj.has("name"))
			n = theObj.getString("name").replaceAll("'", "''");
		if (theObj.has("surname"))
			sn = theObj.getString("surname").replaceAll("'", "''");
		if (theObj.has("uniqueId"))
			uid = theObj.getString("uniqueId").replaceAll("'", "''");
		
		boolean is_primary = false;
		// Takes the email of the first entry marked primary; if no entry is primary, email stays
		// null and the company path below is tried.
		if (theObj.has("emails")) {
			JSONArray e_arr = theObj.getJSONArray("emails");
			for (int e = 0; e < e_arr.length(); e++) {
				JSONObject e_obj = e_arr.getJSONObject(e);
				is_primary = checkPrimary(e_obj);
				if (is_primary) {
					if (e_obj.has("email")) {
						email = e_obj.getString("email")
								.replaceAll("'", "''");
					}
					break;
				}
			}
		}
		// Company path: first primary company, then its first primary address, then that address's
		// first primary email. The company name, taken from the "ru" locale, is read only here, so
		// a record with a primary top-level email gets an empty c_name.
		if (email == null) {
			if (theObj.has("companies")) {
				JSONArray c_arr = theObj.getJSONArray("companies");
				companies_loop:
					for (int c = 0; c < c_arr.length(); c++) {
						JSONObject c_obj = c_arr.getJSONObject(c);
						is_primary = checkPrimary(c_obj);
						if (is_primary) {
							if (c_obj.has("addresses")) {
								JSONArray a_arr = c_obj
										.getJSONArray("addresses");
								for (int a = 0; a < a_arr.length(); a++) {
									JSONObject a_obj = a_arr
											.getJSONObject(a);
									is_primary = checkPrimary(a_obj);
									if (is_primary) {
										if (a_obj.has("emails")) {
											JSONArray e_arr = a_obj
													.getJSONArray("emails");
											for (int e = 0; e < e_arr.length(); e++) {
												JSONObject e_obj = e_arr
														.getJSONObject(e);
												is_primary = checkPrimary(e_obj);
												if (is_primary) {
													if (e_obj.has("email")) {
														email = e_obj
																.getString("email")
																.replaceAll("'",
																		"''");
													}
													break;
												}
											}
										}
										break;
									}
								}
							}
							if (c_obj.has("name") && c_n == null) {
								String company_n = getLocaledString(c_obj
										.getJSONObject("name"), "ru");
								if (company_n != null) {
									c_n = company_n.replaceAll("'", "''");
								}
							}
							break companies_loop;
						}
					}
			}
		}
		String shortcode = null;
		// The shortcode is the text after the last "_": "E1_1234567" gives "1234567". With no "_",
		// a random seven-digit ticket is used and the record's uniqueId is rewritten to
		// currentExpoId, "_" and the ticket before it is serialised below.
		if (uid != null) {
			int li = uid.lastIndexOf("_");
			if (li > -1) {
				shortcode = uid.substring(li + 1);
			} else { // generate the unique id from the current event one
				shortcode = getRandTicket();
				String new_uid = currentExpoId + "_" + shortcode;
				theObj.put("uniqueId", new_uid);
				new_uid.replaceAll("'", "''");
			}
		}
		String user_data = theObj.toString().replaceAll("'", "''");

		// insert into DB
		if (shortcode != null) {
			Log.d(TAG, "INSERT INTO DATA: " + shortcode);
			Log.d(TAG, user_data);
			// The existing row's time decides below whether the incoming record replaces it.
			SQLiteCursor cur = leadsDbHelper
					.select("SELECT time FROM data WHERE shortcode = '"
							+ shortcode + "'");

			int is_synched = 1;
			long t = obj_t;
			// A record with no positive timestamp is stored as unsynched and stamped with the
			// current time.
			if (t <= 0) {
				is_synched = 0;
				t = System.currentTimeMillis();
			}

			if (email == null) {
				email = "";
			}
			if (c_n == null) {
				c_n = "";
			}

			if (cur.getCount() > 0) {
				cur.moveToFirst();
				long table_t = Long.parseLong(cur.getString(0));
				// Only a strictly newer record replaces the stored one; the data row and its
				// u_fulltext row are updated together, with email lower-cased and names
				// upper-cased.
				if (table_t < t) {
					Log.d(TAG, "UPDATE DB RECORD");
					leadsDbHelper
							.exec("UPDATE data SET synched="
									+ is_synched
									+ ", data='"
									+ user_data
									+ "', "
									+ "time="
									+ t
									+ ", barcode='"
									+ bc
									+ "', synch_skipped = 0 WHERE shortcode = '"
									+ shortcode + "'");
					leadsDbHelper.exec("UPDATE u_fulltext SET email='"
							+ email.toLowerCase() + "', name='" + n.toUpperCase() + "', "
							+ "surname='" + sn.toUpperCase()
							+ "', c_name='" + c_n.toUpperCase()
							+ "', category=" + cat + " "
							+ "WHERE uid = '" + shortcode + "'");
				} else {
					Log.d(TAG, "SKIP DB RECORD");
				}
			} else {// INSERT RECORD
				// A new shortcode gets a row in both tables, linked by shortcode stored as uid in
				// u_fulltext.
				leadsDbHelper
						.exec("INSERT INTO data(shortcode, time, data, "
								+ "synched, barcode, synch_skipped) "
								+ "VALUES ('"
								+ shortcode
								+ "', "
								+ t
								+ ", '"
								+ user_data
								+ "', "
								+ is_synched
								+ ", '" + bc + "', 0)");
				leadsDbHelper
						.exec("INSERT INTO u_fulltext(uid, email, "
								+ "name, surname, c_name, category) "
								+ "VALUES ('" + shortcode + "', '"
								+ email.toLowerCase() + "', " + "'" + n.toUpperCase()
								+ "', '" + sn.toUpperCase() + "'"
								+ ", '" + c_n.toUpperCase()
								+ "', " + cat + ")");
			}
			cur.close();
		}
		return false;
	}
	
	/**
	 * True only when jvrel_prop.primary exists and is true; a missing object or flag counts as not
	 * primary.
	 */
	private static boolean checkPrimary(JSONObject obj) throws JSONException {
		boolean primary = false;
		JSONObject rel_prop;
		if (obj.has("jvrel_prop")) {
			rel_prop = obj.getJSONObject("jvrel_prop");
			if (rel_prop.has("primary")) {
				primary = rel_prop.getBoolean("primary");
			}
		}
		
		return primary;
	}

	/**
	 * nextInt(9000000) gives 0 to 8999999, so the ticket is always seven digits, from 1000000 to
	 * 9999999.
	 */
	public static String getRandTicket() {
		synchronized (_slowRandom) {
			return (1000000 + _slowRandom.nextInt(9000000)) + "";
		}
	}
	
	/**
	 * Reads obj[locale].str, returning null when either level is missing.
	 */
	private static String getLocaledString(JSONObject obj, String locale) throws JSONException {
		String n = null;
		if (obj.has(locale)) {
			JSONObject str_obj = obj.getJSONObject(locale);
			if (str_obj.has("str")) {
				n = str_obj.getString("str");
			}
		}
		return n;
	}
	
	/**
	 * Representation of download and upload process, performed serially - one should begin only when the previous has finished.
	 */
	private static void downloadSynchLocal(int limit, long activeScanZone, boolean wasUpdated,
			boolean skipLocal){
		// Reads the timestamp again on every call, so each recursive repeat continues from the
		// time the previous page stored.
		long lastLocalSynchT = settings.getLong(cPrefLastDownLeadLocalSynch_ + Profile.currentExpoId, 0);

		try {
			if (!skipLocal){
				try {
					List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
					params.add(new Pair<String, String>("from_time", lastLocalSynchT + ""));
					params.add(new Pair<String, String>("expoId", currentExpoId));
					// Get data from router.
					JSONObject o = (JSONObject) JSONGetter.getJSON(
							DataSettings.getLocalRouterHost() + "leadgen/download",
							HttpReqType.POST, params, 2000, 2000, true).key;
					Log.d(TAG, "LOCAL DOWNLOAD");
					
					final Pair<Boolean, Boolean> upd_rep = markLeadsSynchDownloaded(o, "users",
									lastLocalSynchT, cPrefLastDownLeadLocalSynch_, wasUpdated);
					wasUpdated = upd_rep.key;
					final boolean repeat = upd_rep.value;
					// markLeadsSynchDownloaded asks for a repeat after any non-empty page, so this
					// loops until the router returns an empty list or no "users" key.
					if (repeat) {
						downloadSynchLocal(limit, activeScanZone, wasUpdated, skipLocal);
					} else {
						downloadSynch(limit, activeScanZone, wasUpdated, skipLocal);
					}
				} catch (IOException e) {
					Log.d(TAG, "LOCAL UPLOAD SKIPPED");
					// As in the base step, an unreachable router turns off router calls for the
					// rest of this pass.
					skipLocal = true;
					downloadSynch(limit, activeScanZone, wasUpdated, skipLocal);
				}
			} else {
				downloadSynch(limit, activeScanZone, wasUpdated, skipLocal);
			}
		} catch (Exception e) {
			e.printStackTrace();
			downloadSynch(limit, activeScanZone, wasUpdated, skipLocal);
		}
	}
	
	/**Save data for "users" or "arr" structure
	 * @param o Current data array object fetched from the local router or the server
	 * @param arr_name "users" or "arr"
	 * @param lastSynchT Time for query
	 * @param lastSynchTPrefix The prefix of settings field to save the result's last time
	 * @param wasUpdated Previous result passed unchanged, if no changes were made
	 * 
	 * @return A pair (wasUpdated, repeat) where wasUpdated is boolean, true only
	 * 		if any updates were made, and repeat is true only if we should repeat the query to get the others
	 */
	private static Pair<Boolean, Boolean> markLeadsSynchDownloaded(
			Object o, String arr_name, long lastSynchT, String lastSynchTPrefix, boolean wasUpdated) throws Exception {
		// Each entry must carry manager and updated_at; others are skipped but still count as a
		// non-empty page. A lead is matched by shortcode, else by barcode, within activeScanZone:
		// a missing lead is inserted as synched, an existing one is overwritten only if updated_at
		// is newer. The largest updated_at is saved under the given prefix. Example: stored 1000,
		// entries 1500 and 1200, so 1500 is written.
		boolean repeat = false;

		if (o instanceof JSONObject){
		    if (((JSONObject)o).has(arr_name)){
    			JSONArray upd_arr = ((JSONObject) o).getJSONArray(arr_name);
                if (upd_arr.length() == 0){
                    repeat = false;
                } else {
                    boolean lastSynchUpdated = false;
        			for (int upd_i = 0; upd_i < upd_arr.length(); upd_i++){
                        String barcode = "";
                        String comment = "";
        				long manager, updated_at;
        				String user_data;
        				String shortcode;
    			        Log.d(TAG, "STEP1");
        				JSONObject obj = upd_arr.getJSONObject(upd_i);
    		            if (obj.has("obj"))
    				        obj = obj.getJSONObject("obj");
    	                if (obj.has("barcode"))
    	                    barcode = obj.getString("barcode");
    	                if (obj.has("comment")){
    	                    comment = obj.getString("comment");
    	                    // The literal text "null" from the server is treated as no comment.
    	                    if (comment == null || "null".equals(comment)){
    	                        comment = "";
    	                    }
    	                }
    			        if (obj.has("manager") && obj.has("updated_at")){
    				        manager = obj.getLong("manager");
    				        updated_at = obj.getLong("updated_at");
    				        if (updated_at > lastSynchT){
    					        lastSynchT = updated_at;
    					        lastSynchUpdated = true;
    					    }
                            shortcode = null;
        	                user_data = null;
                            // With "uu", the shortcode comes from the text after the last "_" of
                            // its uniqueId; otherwise the bare "code" field is used.
                            if (obj.has("uu")) {
    	                        JSONObject user = obj.getJSONObject("uu");
						        user_data = user.toString();

                                Log.d(TAG, "synch data: " + user_data);

                                if (user.has("uniqueId")) {
    	                            String uid = user.getString("uniqueId");
                                    int li = uid.lastIndexOf("_");
                                    if (li > -1) {
                                        shortcode = uid.substring(li + 1);
                                    }
    	                        }

                            } else if (obj.has("code")) {
    	                        shortcode = obj.getString("code");
    	                    }
                            // Without full base mode a lead is stored only when it carries user
                            // data.
                            if (user_data != null || WITH_FULL_BASE){
        	                    Log.d(TAG, "leads downloaded: " + user_data);
                                Log.d(TAG, "leads downloaded: " + manager + " " + updated_at + " " + barcode);
                                String user_data_insert = "", shortcode_insert = "NULL";
                                if (user_data != null){
                                    user_data_insert = user_data.replaceAll("'", "''");
                                }
                                String manager_update = "", manager_insert = "NULL";
                                // A negative manager is inserted as NULL and leaves the stored
                                // manager unchanged on update.
                                if (manager > -1) {
                                    manager_insert = manager + "";
                                    manager_update = "manager=" + manager + ",";
                                }
                                if (shortcode != null)
                                    shortcode_insert = shortcode.replaceAll("'", "''");
                                String sc_r = null;
                                if (shortcode != null){
    			                    sc_r = "shortcode = '" + shortcode.replaceAll("'", "''") + "'";
                                } else if (barcode.length() > 0){
						            sc_r = "barcode = '" + barcode.replaceAll("'", "''") + "'";
						        }
                                if (sc_r != null){
                                    SQLiteCursor leads_c = leadsDbHelper.select("SELECT id, time FROM leads WHERE " +
                                            sc_r + " AND zone = " + activeScanZone);
                                    if (leads_c.getCount() == 0) {
				                        leadsDbHelper.exec(
						                    "INSERT INTO leads (synched, data, time, " +
						                    "comment, manager, shortcode, barcode, zone, cellId) VALUES (1, '" +
    						                user_data_insert + "', " + updated_at + ", " + "'" + comment.replaceAll("'", "''") + "', " +
                                            manager_insert + ", '" + 
                                            shortcode_insert + "', '" +
    						                barcode.replaceAll("'", "''") + "', " + activeScanZone + ", 'SynchedCell')");
                                        wasUpdated = true;
                                    } else {
    		                            leads_c.moveToFirst();
    		    		                long db_updated_at = leads_c.getLong(1);
    		     	                    if (updated_at > db_updated_at){
                                            leadsDbHelper.exec("UPDATE leads SET synched=1, data='"+user_data_insert+"'," +
                                                    " time="+updated_at+", "+manager_update+" comment='"+comment.replaceAll("'", "''")+"'" +
    	                                            ", cellId='SynchedCell' WHERE "+
                                                    sc_r + " AND zone = " + activeScanZone);
                                            wasUpdated = true;
    		     	                    }
                                    }
                                    leads_c.close();
                                }
                        	}
                        }
			        }
                    if ((lastSynchUpdated) && settings != null) {
    			        SharedPreferences.Editor editor = settings.edit();
    			        editor.putLong(lastSynchTPrefix + currentExpoId, lastSynchT);
    			        editor.commit();
    		        }
                    // Any non-empty page asks the caller to fetch again from the newly saved
                    // timestamp.
                    repeat = true;
    			}
			}
		}
		return new Pair<Boolean, Boolean>(wasUpdated, repeat);
	}

	private static void downloadSynch(int limit, long activeScanZone, boolean wasUpdated,
			final boolean skipLocal) {
        // Same lead download against the server's ScanUserRef track, filtered by extraId "zone_"
        // plus the zone id, using the server lead timestamp prefix.
        long lastSynchT = settings.getLong(cPrefLastDownLeadSynch_ + Profile.currentExpoId, 0);
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("from_time", lastSynchT + ""));
        if (WITH_FULL_BASE){
            params.add(new Pair<String, String>("json", currentExpoId + "_regscan_track_request_short"));
        } else {
            params.add(new Pair<String, String>("json", currentExpoId + "_regscan_track_request"));
        }
        params.add(new Pair<String, String>("extraId", "zone_" + activeScanZone));
        try {

            Object o = JSONGetter.getJSON(DataSettings.getHost() + "tracked/ScanUserRef",
                    HttpReqType.POST, params, -1, -1, true).key;
            
            final Pair<Boolean, Boolean> upd_rep = markLeadsSynchDownloaded(o, "arr",
							lastSynchT, cPrefLastDownLeadSynch_, wasUpdated);
			wasUpdated = upd_rep.key;
			final boolean repeat = upd_rep.value;
			// When paging ends, or the server is unreachable, the chain moves on to uploading
			// local leads.
			if (repeat) {
				downloadSynch(limit, activeScanZone, wasUpdated, skipLocal);
			} else {
				uploadSynch(0, limit, wasUpdated, skipLocal);
			}
        } catch (IOException e) {
        	uploadSynch(0, limit, wasUpdated, skipLocal);
        } catch (Exception e) {
            e.printStackTrace();
			if (wasUpdated) {
				for (SynchListener sl : synchListeners) {
					sl.refresh();
				}
			}
        }
	}

	private static void uploadSynch(final int offset, final int limit, final boolean wasUpdated,
			final boolean skipLocal) {
		Log.d(TAG, "TO UPLOAD SYNCH");
		// Takes one page of unsynched leads, newest first, at the given offset; with offset 0 and
		// no further call, remaining leads wait for the next pass.
		SQLiteCursor c = leadsDbHelper.select("SELECT shortcode, barcode, comment, "
				+ "manager, zone FROM leads WHERE synched <> 1 ORDER BY time DESC, id LIMIT "
				+ limit + " OFFSET " + offset);
		int counter = 0;
		String jobj, jobjs = "";
		String shortcode, barcode, comment, manager, man;
		int zoneId;

		if (c.moveToFirst()) {
			do {
				shortcode = c.getString(0);
				barcode = c.getString(1);
				comment = c.getString(2);
				manager = "";
				man = c.getString(3);
				
				// The manager is sent only when the stored value parses as a long; otherwise the
				// key is left out.
				if (man != null){
					try {
						manager = "\"manager\": " + Long.parseLong(man) + ", ";
					} catch (NumberFormatException e) {
					}
				}
				
				zoneId = c.getInt(4);

				// Example row shortcode "123", barcode "B", comment "x", manager "7", zone 3 gives
				// {"shortcode":"123", "barcode":"B", "comment":"x", "manager": 7, "zone":3}.
				jobj = "{\"shortcode\":" + JSONObject.quote(shortcode) + ", \"barcode\":" + JSONObject.quote(barcode) + ", \"comment\":"
						+ JSONObject.quote(comment) + ", " + manager + "\"zone\":" + zoneId + "}";
				if (!jobjs.isEmpty()) {
					jobjs += "," + jobj;
				} else {
					jobjs = jobj;
				}

				++counter;
			} while (c.moveToNext());
		}
		c.close();

		Log.d(TAG, "TO UPLOAD SYNCH: " + jobjs);
					        
		if (counter > 0) {
			try {
				jobjs = "[" + jobjs + "]";

				List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
	
				if (Profile.WITH_FULL_BASE) {
	                params.add(new Pair<String, String>("no_need_data", "true"));
	            }
	            params.add(new Pair<String, String>("vals", jobjs));	
	            		
				// The router gets the batch first, when it is reachable; the expoId pair added
				// here stays in params, so the server request below carries it too.
				if (!skipLocal){
					try {
						params.add(new Pair<String, String>("expoId", currentExpoId));

						JSONObject o = (JSONObject) JSONGetter.getJSON(DataSettings.getLocalRouterHost()
								+ "leadgen/upload", HttpReqType.POST, params, 2000, 2000, true).key;
						Log.d(TAG, "LOCAL UPLOAD");
						
						// Each answer marks the leads it confirms as synched, so a lead confirmed
						// by either side leaves the unsynched set.
						markSynchUploaded(o);
					} catch (IOException e) {
						Log.d(TAG, "LOCAL UPLOAD SKIPPED");
					}
				}
	
				JSONObject o = (JSONObject) JSONGetter.getJSON(DataSettings.getHost() + "leadgenapi/upload",
						HttpReqType.POST, params, -1, -1, true).key;
				
				markSynchUploaded(o);
				
				Log.d(TAG, "PROFILE SCAN USER UPLOADED: " + o);
	
				if (o instanceof JSONObject){
					Log.d(TAG, "PROFILE SCAN USER UPLOADED RESULT: " + o);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Refreshes after downloads changed data, whether or not the upload worked.
		if (wasUpdated) {
			for (SynchListener sl : synchListeners) {
				sl.refresh();
			}
		}
	}

	/**
	 * Only entries with synched above 0 are applied; the row is found by shortcode, else barcode,
	 * within the zone the answer names, and takes the server's time.
	 */
	private static void markSynchUploaded(JSONObject o) throws JSONException {
		if (o.has("users")) {
			JSONArray users = o.getJSONArray("users");
			for (int u = 0; u < users.length(); u++) {
				JSONObject user = users.getJSONObject(u);
				if (user.getInt("synched") > 0) {
					String shortcode = null;
					String barcode = null;
					if (user.has("shortcode"))
						shortcode = user.getString("shortcode");
					if (user.has("barcode"))
						barcode = user.getString("barcode");
					String sc_r;
					if (shortcode != null) {
						sc_r = "shortcode = '" + shortcode.replaceAll("'", "''") + "'";
					} else {
						sc_r = "barcode = '" + barcode.replaceAll("'", "''") + "'";
					}
					long time = user.getLong("time");
					long zone = user.getLong("zone");
					leadsDbHelper.exec("UPDATE leads SET synched=1, time=" + time + ", "
							+ "cellId='SynchedCell' WHERE "+ sc_r + " AND zone = " + zone);
				}
			}
		}
	}

    /**
     * Download and upload through profBarcodeDbHelper: fetches ScanUserRef entries since the
     * latest synch time of activeScanZone, stores each with a barcode and scanzone id as a
     * Barcode, updating by barcode and zone or adding. Listeners get finishedSynch only when
     * nothing was downloaded and the upload confirmed nothing; otherwise refresh.
     */
    private static void profileServerSynch(int synchItemsLimit) {
        Log.d("MY", "here we synch users");
        long maxTime = profBarcodeDbHelper.getLatestSynchTime(activeScanZone);

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("from_time", ""+maxTime));
        params.add(new Pair<String, String>("json", currentExpoId + "_regscan_track_request"));
        params.add(new Pair<String, String>("extraId", "zone_"+activeScanZone));
        try {

            Object o = JSONGetter.getJSON(DataSettings.getHost() + "tracked/ScanUserRef",
                    HttpReqType.POST, params, -1, -1, true).key;
            boolean downloaded = false;
            Log.d("PROFILE", "PROFILE ScanUserRef: " + o);
            if (o instanceof JSONObject){
                JSONArray upd_arr = ((JSONObject)o).getJSONArray("arr");
                for (int upd_i = 0; upd_i < upd_arr.length(); upd_i++){
                    JSONObject obj = upd_arr.getJSONObject(upd_i).getJSONObject("obj");
                    String bc = "";
                    if (obj.has("barcode"))
                        bc = obj.getString("barcode");
                    String comment = "";
                    if (obj.has("comment"))
                        comment = obj.getString("comment");
                    long zone = -1;
                    if (obj.has("scanzone"))
                        zone = obj.getJSONObject("scanzone").getLong("_id");
                    if (bc.length() > 0 && zone > -1){
                        long t = obj.getLong("updated_at");
                        JSONObject user = obj.getJSONObject("uu");
                        String data = user.toString();
                        Log.d("MY", "synch data: "+data);

                        Barcode new_bc = new Barcode(0, 1, bc, zone, t, data, comment);
                        if (profBarcodeDbHelper.getByBarcode(bc, zone) != null) {
                            profBarcodeDbHelper.update(new_bc, true);
                            Log.d("MY", "Barcode Updated");
                        } else {
                            profBarcodeDbHelper.add(new_bc);
                            Log.d("MY", "Barcode Added");
                        }
                        downloaded = true;
                    }
                }
            }

            Log.d("PROFILE", "Start uploadSynch");
            if (uploadSynch(0, synchItemsLimit) <= 0 && !downloaded){
                Log.d("PROFILE", "finishedSynch");
                for (SynchListener sl : Profile.synchListeners)
                    sl.finishedSynch();
            } else {
                Log.d("PROFILE", "SHOULD UPDATE LISTENERS");
                for (SynchListener sl : Profile.synchListeners){
                    sl.refresh();
                }
                Log.d("PROFILE", "FINISHED UPDATING");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the unsynched barcodes of activeScanZone, building a JSON array string of those whose
     * position lies from offset up to offset plus limit, and posts it to leadgenapi/upload.
     * Returns how many barcodes the server confirmed.
     */
    private static int uploadSynch(int offset, int limit) {
        String unsynched = "";
        int updated = 0;
        int collected_num = 0;
        String send_str;
        for (Barcode barcode : profBarcodeDbHelper.getAllUnsynched(activeScanZone)){
            if (collected_num >= offset && collected_num < offset + limit){
                barcode.getComment();
                send_str = "{\"barcode\":\"" + barcode.getBarcode() + "\",\"comment\":\"" +
                        barcode.getComment() + "\",\"time\":" +
                        barcode.getTime() + ",\"zone\":" + barcode.getZone() + "}";

                if (collected_num == offset){
                    unsynched = send_str;
                } else {
                    unsynched += ("," + send_str);
                }
            }
            collected_num++;

            if (collected_num > offset) {
                unsynched = "[" + unsynched + "]";
                Log.d("MY", "to synch vals: " + unsynched);
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair<String, String>("vals", unsynched));

                try {
                    Object o = JSONGetter.getJSON(DataSettings.getHost() + "leadgenapi/upload",
                            HttpReqType.POST, params, -1, -1, true).key;

                    if (o instanceof JSONObject && ((JSONObject) o).has("users")){
                        JSONObject obj = (JSONObject) o;

                        JSONArray users_arr = obj.getJSONArray("users");
                        if (users_arr != null){
                            Log.d("MY", "Got response array: "+users_arr.length());
                            for (int arr_i = 0; arr_i < users_arr.length(); arr_i++){
                                JSONObject synchObj = users_arr.getJSONObject(arr_i);

                                // A confirmed barcode is rewritten as synched with the server's
                                // zone, time and user_data, keeping the locally stored comment.
                                if (synchObj.has("synched") && synchObj.getInt("synched") == 1){
                                    long zone = synchObj.getLong("zone");
                                    long t = synchObj.getLong("time");
                                    String bc = synchObj.getString("barcode");
                                    Barcode new_bc = new Barcode(0, 1, bc, zone, t,
                                            synchObj.getString("user_data"),
                                            profBarcodeDbHelper.getByBarcode(bc, activeScanZone).getComment());
                                    profBarcodeDbHelper.update(new_bc, true);
                                    Log.d("MY", "Barcode Updated");
                                    updated++;
                                }
                            }
                            // A full page means more may remain, so the next page's confirmations
                            // are added by a recursive call.
                            if (collected_num == offset + limit){
                                updated += uploadSynch(offset + limit, limit);
                            }
                        }

                    } else if (o instanceof JSONObject){
                        JSONObject obj = (JSONObject) o;
                        // A not_logged_in error from the server ends the login state with a null
                        // error.
                        if (obj.has("error") && obj.getString("error").equals("not_logged_in"))
                            setNotLoggedIn(null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return updated;
    }
	
    /**
     * Performs the interactive login off the UI thread; onPreExecute marks LOGGING_IN first, and
     * doInBackground reports the outcome only through the state setters, so its result and
     * onPostExecute carry nothing.
     */
    private static class UserLoginTask extends AsyncTask<String, Boolean, Boolean> {

        private final String email;
        private final String password;
        private final boolean rememberCredentials;
        private final boolean with_zones;

        UserLoginTask(String email, String password, boolean rememberCredentials, boolean with_zones) {
            this.email = email;
            this.password = password;
            this.rememberCredentials = rememberCredentials;
            this.with_zones = with_zones;
        }

        @Override
        protected void onPreExecute(){
            setLoggingIn();
            Log.d(TAG, "UserLoginTask start");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                List<Pair<String, String>> prs = new ArrayList<Pair<String, String>>();
                prs.add(new Pair<String, String>("email", email));
                prs.add(new Pair<String, String>("pass", password));
                prs.add(new Pair<String, String>("devid", DataSettings.getAndroidId()));
                Log.d(TAG, "TRYING TO LOGIN TO SERVER");
                Log.d(TAG, "LOGIN TO: " + DataSettings.getServerLogin());
                // Posts email, password and the device id with 5 second timeouts; a non-object
                // answer or a missing or null status gives INVALID_RESPONSE.
                Object o = JSONGetter.getJSON(DataSettings.getServerLogin(),
                        HttpReqType.POST, prs, 5000, 5000, true).key;

                if (o instanceof JSONObject){
                    JSONObject obj = (JSONObject)o;

                    Log.d(TAG, "GOT LOGIN RESPONSE");
                    if (obj.isNull("status")){
                        setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
                    } else {
                        Iterator<String> keys = obj.keys();
                        while (keys.hasNext()){
                            Log.d(TAG, "LOGIN RESPONSE KEY " + keys.next());
                        }
                        int status = obj.getInt("status");
                        // Status 0 with a temptoken is success; any other status counts as wrong
                        // credentials.
                        if (status == 0 && obj.has("temptoken")){

                            Log.d(TAG, "GOOD STATUS: " + with_zones);
                        	// Saved credential cookies are wiped before the new session's request;
                        	// with rememberCredentials the zone or auth response then stores fresh
                        	// ones through saveCredCookies.
                        	forgetCookies();
	            			if (with_zones)
	            				Profile.getZones(obj.getString("temptoken"), email, email, rememberCredentials);
	            			else{
		                    	Profile.pingNexpo(obj.getString("temptoken"), email, email, rememberCredentials);
	            			}

                        } else {
                            setNotLoggedIn(LoginErrors.INVALID_CREDENTIALS);
                        }
                    }
                } else {
                    setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
                }
            } catch (IOException e) {
            	// On a network failure with a local router, zones wanted and no local login yet,
            	// the credentials are kept for Syncher's retries and the router login is tried; if
            	// already logged in locally, LOGGED_IN is restored.
            	if (WITH_LOCAL_ROUTER && !locallyLoggedIn && with_zones){
	            	loggingInEmail = email;
	            	loggingInPassword = password;
	            	loggingInRememberCred = rememberCredentials;
	            	loggingInWithZones = with_zones;
            		Log.d(TAG, "SHOULD LOGIN LOCALLY");
            		getZonesLocal(email, password);
            	} else if (locallyLoggedIn){
            		setLoggedIn();
            	}
            } catch (Exception e) {
                e.printStackTrace();
                setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
            }
            return true;
         }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

        @Override
        protected void onCancelled() {
            // A cancelled task would otherwise leave the state at LOGGING_IN and block later
            // logins.
            setNotLoggedIn(null);
        }
    }


    /**
     * Returns the id column and table name for a favourite type; an unlisted type gets two empty
     * strings.
     */
    public static Pair<String, String> favSqlNames(FavoriteType ft){
        switch (ft){
            case COMPANY:
                return new Pair<String, String>("comp_id", "comp_fav");
            case EVENT:
                return new Pair<String, String>("ev_id", "ev_fav");
            case SPEAKER:
                return new Pair<String, String>("sp_id", "sp_fav");
            default:
                return new Pair<String, String>("", "");
        }
    }

    /**
     * Same mapping for the note tables; an unlisted type gets two empty strings.
     */
    public static Pair<String, String> noteSqlNames(FavoriteType ft){
        switch (ft){
            case COMPANY:
                return new Pair<String, String>("comp_id", "comp_notes");
            case EVENT:
                return new Pair<String, String>("ev_id", "ev_notes");
            case SPEAKER:
                return new Pair<String, String>("sp_id", "sp_notes");
            default:
                return new Pair<String, String>("", "");
        }
    }

    /**
     * Presence is checked only in myDbHelper; when absent, the id is inserted into that database
     * and into BarcodeDatabaseHelper.dbHelper.
     */
    public static void addToFavorites(long id, FavoriteType ft){
        Pair<String, String> names = favSqlNames(ft);
        if (!isFavorite(id, ft)){
            myDbHelper.exec("INSERT INTO " + names.value + " (" + names.key +
                    ") VALUES (" + id + ")");
            
            BarcodeDatabaseHelper.dbHelper.exec("INSERT INTO " + names.value + " (" + names.key +
                    ") VALUES (" + id + ")");
        }
    }
    /**
     * Deletes from both databases without checking that the row exists.
     */
    public static void removeFromFavorites(long id, FavoriteType ft){
        Pair<String, String> names = favSqlNames(ft);
        myDbHelper.exec("DELETE FROM " + names.value + " WHERE " +
                names.key + "=" + id);
        
        BarcodeDatabaseHelper.dbHelper.exec("DELETE FROM " + names.value + " WHERE " +
                names.key + "=" + id);
    }

    /**
     * Looks only at myDbHelper; a null cursor counts as not a favourite.
     */
    public static boolean isFavorite(long id, FavoriteType ft){
        Pair<String, String> names = favSqlNames(ft);
        SQLiteCursor cur = myDbHelper.select("SELECT " + names.key + " FROM " + names.value +
                " WHERE " + names.key + "=" + id);
        boolean is_fav = false;
        if (cur != null && cur.getCount() > 0) {
            cur.close();
            is_fav = true;
        } else {
            if (cur != null)
                cur.close();
        }
        return is_fav;
    }

    /**
     * A null or blank note deletes it from both databases. Otherwise an existing note, found
     * through getNote in myDbHelper, is updated in both, and a missing one is inserted in both.
     */
    public static void addToNotes(long id, FavoriteType ft, String note){
        Log.d("PROFILE", "add note: " + id + " " + ft + " " + note);
        Pair<String, String> names = noteSqlNames(ft);
        if (note != null && !note.trim().isEmpty()){
            String note_sql = note.replaceAll("'", "''");
            if (getNote(id, ft) != null){
                Log.d("MY", "edit existing note");
                Log.d("MY", "UPDATE " + names.value + " SET note = '" + note_sql + "' WHERE " +
                        names.key + "=" + id);
                myDbHelper.exec("UPDATE " + names.value + " SET " +
                        "note = '" + note_sql + "' WHERE " + names.key + "=" + id);
                
                BarcodeDatabaseHelper.dbHelper.exec("UPDATE " + names.value + " SET " +
                        "note = '" + note_sql + "' WHERE " + names.key + "=" + id);
            } else {
                Log.d("MY", "Create new note");
                Log.d("MY", "INSERT INTO " + names.value + " (" + names.key +
                        ", note) VALUES (" + id + ", '" + note_sql + "')");
                myDbHelper.exec("INSERT INTO " + names.value + " (" + names.key +
                        ", note) VALUES (" + id + ", '" + note_sql + "')");
                
                BarcodeDatabaseHelper.dbHelper.exec("INSERT INTO " + names.value + " (" + names.key +
                        ", note) VALUES (" + id + ", '" + note_sql + "')");
            }
        } else {
            myDbHelper.exec("DELETE FROM " + names.value + " WHERE " +
                    names.key + "=" + id);
            
            BarcodeDatabaseHelper.dbHelper.exec("DELETE FROM " + names.value + " WHERE " +
                    names.key + "=" + id);
        }
    }

    /**
     * Returns the first matching row's note, or null when there is no row or no cursor.
     */
    public static String getNote(long id, FavoriteType ft){
        Pair<String, String> names = noteSqlNames(ft);
        SQLiteCursor cur = myDbHelper.select("SELECT note FROM " + names.value +
                " WHERE " + names.key + "=" + id);
        String note = null;
        if (cur != null && cur.moveToFirst()){
            Log.d("MY", "GETTING NOTE: " + cur.getString(0));
            note = cur.getString(0);
        } else {
            Log.d("MY", "NO NOTE");
        }
        if (cur != null)
            cur.close();
        return note;
    }
    
    /**
     * Compares only row counts of each note table and each favourite table for every FavoriteType,
     * stopping at the first difference; tables with equal counts but different rows still compare
     * equal. A table that fails to query is skipped rather than treated as different.
     */
    public static boolean isSameTables(DataBaseSupporter db1, DataBaseSupporter db2){
        for (FavoriteType ft : FavoriteType.values()) {
            try {
                Pair<String, String> names = noteSqlNames(ft);
                SQLiteCursor cur1 = db1.select("SELECT " + names.key + ", note FROM " + names.value);
                SQLiteCursor cur2 = db2.select("SELECT " + names.key + ", note FROM " + names.value);
                if (cur1 != null && cur2 != null){
                	int i1 = 0;
                	int i2 = 0;
                	// moveToFirst counts the first row and each moveToNext one more; an empty
                	// table gives 0.
                	if (cur1.moveToFirst())
                		i1++;
                	if (cur2.moveToFirst())
                		i2++;
                	while (cur1.moveToNext())
                		i1++;
                	while (cur2.moveToNext())
                		i2++;
                	cur1.close();
                	cur2.close();
                    Log.d("MY", "SAME SIZES INFO: " + ft + " : notes : " + i1 + " : " + i2);
                    if (i1 != i2){
                        return false;
                    }
                }
            } catch (SQLiteException e){
                e.printStackTrace();
            }

            try {
                Pair<String, String> names = favSqlNames(ft);
                SQLiteCursor cur1 = db1.select("SELECT " + names.key + " FROM " + names.value);
                SQLiteCursor cur2 = db2.select("SELECT " + names.key + " FROM " + names.value);
                if (cur1 != null && cur2 != null){
                	int i1 = 0;
                	int i2 = 0;
                	if (cur1.moveToFirst())
                		i1++;
                	if (cur2.moveToFirst())
                		i2++;
                	while (cur1.moveToNext())
                		i1++;
                	while (cur2.moveToNext())
                		i2++;
                	cur1.close();
                	cur2.close();
                    Log.d("MY", "SAME SIZES INFO: " + ft + " : favs : " + i1 + " : " + i2);
                    if (i1 != i2){
                        return false;
                    }
                }
            } catch (SQLiteException e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * For each type, empties the note and favourite tables in dbTo and copies every row from
     * dbFrom; a SQLite error skips only that one table, leaving it in whatever state it had
     * reached.
     */
    public static void cloneFavorites(DataBaseSupporter dbFrom, DataBaseSupporter dbTo){
        for (FavoriteType ft : FavoriteType.values()) {
            try {
                Pair<String, String> names = noteSqlNames(ft);
                dbTo.exec("DELETE FROM " + names.value);
                SQLiteCursor cur = dbFrom.select("SELECT " + names.key + ", note FROM " + names.value);
                if (cur != null && cur.moveToFirst()){
                    do {
	                    long id = cur.getLong(0);
	                    String note = cur.getString(1);
	                    String note_sql = note != null ? note.replaceAll("'", "''") : null;
	                    Log.d("MY", "cloneNotes insert " + ft);
	                    dbTo.exec("INSERT INTO " + names.value + " (" + names.key +
	                            ", note) VALUES (" + id + ", '" + note_sql + "')");
	                } while (cur.moveToNext()); 
                }
                if (cur != null)
                    cur.close();
            } catch (SQLiteException ignored){}
            
            try {
                Pair<String, String> names = favSqlNames(ft);
                dbTo.exec("DELETE FROM " + names.value);
                SQLiteCursor cur = dbFrom.select("SELECT " + names.key + " FROM " + names.value);
                if (cur != null && cur.moveToFirst()){
                    do {
	                    long id = cur.getLong(0);
	                    Log.d("MY", "cloneFavorites insert " + ft);
	                    dbTo.exec("INSERT INTO " + names.value + " (" + names.key +
	                            ") VALUES (" + id + ")");
	                } while (cur.moveToNext()); 
                }
                if (cur != null)
                    cur.close();
            } catch (SQLiteException ignored){}
        }
    }
}
