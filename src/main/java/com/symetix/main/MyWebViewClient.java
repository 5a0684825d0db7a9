package com.symetix.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.aquatherm.activities.fragments.MapFragment;
import com.symetix.main.aquatherm.activities.fragments.NoteFragment;
import com.symetix.main.aquatherm.activities.fragments.StackableFragment;
import com.symetix.main.aquatherm.activities.fragments.Stacker;
import com.symetix.main.aquatherm.activities.fragments.WebviewFragment;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWebViewClient extends WebViewClient {
    /**
     * Together with ft this keys favorites and notes; when either is null the favorite, note and
     * page-init steps are all skipped.
     */
    private Long id;
    private FavoriteType ft;
    /**
     * Supplies string resources for screen titles and starts the call and browser intents.
     */
    private Activity startFrom;
    /**
     * Pushes new screens; when null, the push is skipped but the other steps of an action still
     * run.
     */
    private Stacker stacker;

    public MyWebViewClient(Long id, FavoriteType ft, Activity startFrom, Stacker stacker) {
        this.id = id;
        this.ft = ft;
        this.startFrom = startFrom;
        this.stacker = stacker;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        Log.d("MY", "OVERRIDE URL LOADING: " + url);
        if (url.startsWith("file:///")) {
            String query = url.substring(8);
            String[] splits = query.split("/");
            // A query made only of slashes splits to an empty array, so this check keeps splits[0]
            // from throwing.
            if (splits.length > 0) {
                Log.d("MY", "OVERRIDE URL LOADING: " + splits[0] + " " + id + " " + ft);
                if (splits[0].startsWith("add_to_fav")) {
                    if (id != null && ft != null)
                        Profile.addToFavorites(id, ft);
                } else if (splits[0].startsWith("remove_from_fav")) {
                    if (id != null && ft != null)
                        Profile.removeFromFavorites(id, ft);
                } else if (splits[0].startsWith("add_to_notes")) {
                    if (id != null && ft != null && stacker != null) {
                        StackableFragment frag = new NoteFragment();
                        Bundle args = new Bundle();
                        args.putLong(NoteFragment.ARG_ID, id);
                        args.putString(NoteFragment.ARG_TYPE, ft.toString());
                        args.putString(NoteFragment.ARG_NOTE, Profile.getNote(id, ft));

                        frag.setArguments(args);
                        stacker.addFragmentToStack(frag, DrawerLayoutFragment.NOTE_SCREEN, startFrom.getResources().getText(R.string.comment).toString());
                    }

                } else if (splits[0].startsWith("go_to_details")) {
                    // The local id shadows the field: these values come from the link's query
                    // string, not from the constructor.
                    Map<String, String> params = getQueryParams(query);
                    String id = params.get("id");
                    String pType = params.get("type");
                    if (id != null && pType != null) {
                        Log.d("MY", "GO TO DETAILS: " + id + " : " + pType);
                        try {
                            long new_id = Long.parseLong(id);
                            FavoriteType new_ft = null;
                            StackableFragment frag = new WebviewFragment();
                            Bundle args = new Bundle();
                            args.putInt(WebviewFragment.ARG_POS, 0);
                            // The detail pager gets a one-element position list holding this id,
                            // and ARG_POS 0 selects that element; the long is narrowed to int
                            // here.
                            args.putIntArray(WebviewFragment.ARG_POSITIONS, new int[]{(int) new_id});
                            String screenId = null;
                            String title = null;

                            switch (pType) {
                                case "speaker": {
                                    new_ft = FavoriteType.SPEAKER;
                                    args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/sp");
                                    screenId = DrawerLayoutFragment.SPEAKER_INFO_SCREEN;
                                    title = startFrom.getResources().getText(R.string.speakeractivity_header_text).toString();
                                    break;
                                }
                                case "company": {
                                    new_ft = FavoriteType.COMPANY;
                                    args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/");
                                    screenId = DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN;
                                    title = startFrom.getResources().getText(R.string.companyactivity_header_text).toString();
                                    break;
                                }
                                case "event": {
                                    new_ft = FavoriteType.EVENT;
                                    args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/ev");
                                    screenId = DrawerLayoutFragment.EVENT_INFO_SCREEN;
                                    title = startFrom.getResources().getText(R.string.eventactivity_header_text).toString();
                                    break;
                                }
                            }
                            // An unknown type leaves new_ft null, so nothing is pushed. A
                            // non-numeric id throws in parseLong and ends in the catch below with
                            // no screen pushed.
                            if (new_ft != null) {
                                args.putString(WebviewFragment.ARG_TYPE, new_ft.toString());
                                if (stacker != null) {
                                    frag.setArguments(args);
                                    stacker.addFragmentToStack(frag, screenId, title);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (splits[0].equals("local_pavilion") && splits.length > 1) {
                    String pav = splits[1];
                    // sqlEscapeString wraps the name in quotes and escapes it, so it is compared
                    // as a string literal.
                    SQLiteCursor c = Profile.myDbHelper.select("SELECT dest_id FROM pavilions WHERE name_id = " + DatabaseUtils.sqlEscapeString(pav));
                    if (c != null) {
                        if (c.getCount() != 0) {
                            c.moveToFirst();
                            int destId = c.getInt(0);
                            MapManager mm=MapManager.getInstance(null);
                            // The destination id is stored on the map singleton under showOnMapId
                            // before the map fragment is created and pushed.
                            mm.pretopParameter("showOnMapId", destId);
                            StackableFragment frag = new MapFragment();
                            if (stacker != null) {
                                stacker.addFragmentToStack(frag, DrawerLayoutFragment.MAP_SCREEN, startFrom.getResources().getText(R.string.mapactivity_header_text).toString());
                            }
                            try {
                                JSONObject props = new JSONObject();
                                props.put("from_card", "true");
                                props.put("dest_id", "" + destId);
                                MainActivityTemplate.mixpanel.track("showOnMap", props);
                            } catch(JSONException e) {
                            }
                        }
                        // The cursor is closed whether or not a row was found; a null cursor skips
                        // the whole action.
                        c.close();
                    }
                }
            }
        } else if (url.startsWith("tel:")) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(url));
                startFrom.startActivity(callIntent);
            } catch (ActivityNotFoundException activityException) {
                Log.e("Calling a Phone Number", "Call failed", activityException);
            }
            // The call is tracked even when no activity was found to place it.
            try {
                JSONObject props = new JSONObject();
                props.put("phone", url);
                MainActivityTemplate.mixpanel.track("callPhone", props);
            } catch(JSONException e) {
            }
        } else {
            // Every other scheme, such as http or mailto, is handed to whatever activity can view
            // it, and the attempt is tracked either way.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startFrom.startActivity(browserIntent);
            } catch (ActivityNotFoundException activityException) {
                Log.e("Opening a link", "No app opens it", activityException);
            }
            try {
                JSONObject props = new JSONObject();
                props.put("url", url);
                MainActivityTemplate.mixpanel.track("openUrl", props);
            } catch(JSONException e) {
            }
        }


        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Init data is sent only for .html pages under the current map's data/html folder, and
        // only when this client was built for a specific item.
        if (url.startsWith("file://" + MainActivity.currentMapDir() + "/data/html/") && url.endsWith(".html") && id != null && ft != null) {
            Log.d("MY:", "RESOURCE LOADED: " + url);
            MyWebViewClient.InitJSTask myasybctask = new MyWebViewClient.InitJSTask();
            boolean isFav = Profile.isFavorite(id, ft);
            String note = Profile.getNote(id, ft);
            Log.d("MY:", "LOADED NOTE: " + note);
            // the note is embedded as a JavaScript string literal
            if (note != null && !note.trim().isEmpty()) note = JSONObject.quote(note); else note = "undefined";
            // With isFav true and note hi, this runs initData({fav:true,note:"hi"}); a blank note
            // becomes the bare word undefined.
            myasybctask.execute(view, "{fav:" + isFav + ",note:" + note + "}", startFrom);
        }

    }

    /**
     * Splits the text after the last ? on & and keeps only pairs that split on = into exactly two
     * parts. For example, x?id=5&flag&k=1=2 gives {id=5}. Values are not URL-decoded, and with no
     * ? the map is empty.
     */
    public static Map<String, String> getQueryParams(String url) {
        int li = url.lastIndexOf("?");
        Map<String, String> ret = new HashMap<String, String>();
        if (li > -1) {
            String[] splits = url.substring(li + 1).split("\\&");
            for (String s : splits) {
                String[] keyValue = s.split("=");
                if (keyValue.length == 2)
                    ret.put(keyValue[0], keyValue[1]);
            }
        }

        return ret;
    }

    /**
     * Expects params in the order WebView, script argument string, Activity; the integer result is
     * never read.
     */
    private class InitJSTask extends AsyncTask<Object, Integer, Integer> {


        @Override
        protected void onPreExecute() {
            Log.d("ASYNCTASK", "InitJSTask start");
        }


        @Override
        protected void onPostExecute(Integer result) {


            Log.d("ASYNCTASK", "InitJSTask stop");
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Integer doInBackground(Object... params) {
            final WebView webView = (WebView) params[0];
            final String obj = (String) params[1];
            Activity act = (Activity) params[2];

            Log.d("MY", "RUN JS: " + "javascript:initData(" + obj + ")");
            // WebView.loadUrl must run on the UI thread, so the background step only posts the
            // javascript: call back to it.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:initData(" + obj + ")");
                    Log.d("MY", "INIT SCRIPT RUNNED");
                }
            });

            return 0;
        }
    }
}
