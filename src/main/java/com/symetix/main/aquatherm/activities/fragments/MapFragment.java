/*
 * Hosts the native map view and implements the callbacks that MapManager receives when this
 * fragment is passed to MapManager.getInstance. Loading starts in onCreate or onResume, guarded by
 * initingMap. The callbacks show a progress dialog, build the floor buttons, and on completion
 * dismiss the dialog, jump to a requested destination, bold the current floor and clear the flag.
 * dialogandexit shows a message and leaves the screen. onPause and onDestroy detach the map data.
 * The company queries and POI callbacks end in showCompanyDescription, which stacks a web view for
 * one company.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.mapmodel.FloarInfo;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neomapplib.controls.GL2JNIView;
import com.symetix.neomapplib.data.IMapIniter;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends ModuleFragment implements IMapIniter {

    private MapManager mapManager;

    private View v;
    /**
     * Set to true when a load starts and cleared in postInitMap; on first display onCreate and
     * then onResume both run, and the flag keeps the second from starting another load.
     */
    private AtomicBoolean initingMap = new AtomicBoolean(false);
    private ProgressDialog initMapDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(initingMap.get() == false) {
            initingMap.set(true);
            mapManager = MapManager.getInstance(this);

            mapManager.addTopParameter();

            String l_id = MainActivity.LocationId();
            // The map is loaded by location id together with its language-specific key from
            // getLocaledLocID.
            MapManager.load_map(l_id, getLocaledLocID(l_id));
        }
    }

    public void onResume() {
        super.onResume();
        // Reloads after a pause detached the map data, but only if the earlier load has already
        // finished and cleared the flag.
        if (initingMap.get() == false) {
            initingMap.set(true);
            mapManager = MapManager.getInstance(this);
            mapManager.addTopParameter();
            String l_id = MainActivity.LocationId();
            MapManager.load_map(l_id, getLocaledLocID(l_id));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MAP", "ON DESTROY");
        MapManager.detachMapData();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MAP", "ON PAUSE");
        MapManager.detachMapData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);
        v = inflater.inflate(R.layout.activity_map, container, false);

        try {
            JSONObject props = new JSONObject();
            props.put("screen", "Map");
            MainActivityTemplate.mixpanel.track("Screen opened", props);
        } catch(JSONException err) {
        }

        GL2JNIView view = (GL2JNIView) v.findViewById(R.id.loc_map);
        // Routes touches on the map view to the listener the view supplies, which handles map
        // gestures.
        view.setOnTouchListener(view.getTouchListender());

        return v;
    }

    @Override
    public void preInitMap(Context ctx) {
        Log.d("MAP", "preInitMap");
        // The dialog is cancelable; cancelling it leaves the map screen by the handler below.
        initMapDialog = new ProgressDialog(ctx);
        initMapDialog.setMessage(getResources().getText(R.string.preparemap));
        initMapDialog.setIndeterminate(true);
        initMapDialog.setCancelable(true);

        // show() can throw a runtime exception when the context's window is no longer valid; that
        // is swallowed, so loading goes on without a dialog or cancel handler.
        try {
            initMapDialog.show();
            initMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(stacker != null) {
                        stacker.removeLastFragment();
                    } else {
                        // When the fragment is not stacked, back navigation is used instead.
                        onBackPressed();
                    }
                }
            });
        } catch (RuntimeException e) {
        }

    }

    @Override
    public void postInitMap(Context ctx, String location_id) {
        if (initMapDialog  != null) {
            if (initMapDialog .isShowing()) {
                initMapDialog .dismiss();
            }
        }

        // Only an Integer value other than -1 triggers a jump; the instanceof test also rules out
        // null.
        Object showOnMapIdObj = mapManager.getParameter("showOnMapId");
        if(showOnMapIdObj != null && showOnMapIdObj instanceof Integer) {
            int showOnMapId = (Integer) showOnMapIdObj;
            if(showOnMapId != -1) {
                MapManager.goToDest(showOnMapId);
            }
        }

        // floor buttons carry id = floor number + 1000
        LinearLayout floors = (LinearLayout) v.findViewById(R.id.ln_floors);
        // Example: when the current floor is 2, the child with id 1002 turns bold and all others
        // turn normal.
        for(int i = 0; i < floors.getChildCount(); i++) {
            if (floors.getChildAt(i).getId()-1000 == MapManager.getCurrentFloorNum()) {
                ((TextView)((LinearLayout)floors.getChildAt(i)).getChildAt(0)).setTypeface(null, Typeface.BOLD);
            } else {
                ((TextView)((LinearLayout)floors.getChildAt(i)).getChildAt(0)).setTypeface(null,Typeface.NORMAL);
            }
        }
        Log.d("MAP", "INITING MAP FALSE " + this);
        // Cleared last so that a later onResume may start a fresh load.
        initingMap.set(false);
    }

    @Override
    public void initMapUI(final FloarInfo[] floars) {
        Log.d("MAP", "initMapUI: " + floars.length);

        // The view changes are posted to the UI thread, so they happen there whichever thread
        // invoked this callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LinearLayout floors = (LinearLayout) v.findViewById(R.id.ln_floors);
                // Clearing first stops a reload from adding a second set of floor buttons.
                floors.removeAllViews();
                // A map with one floor or none hides the floor bar entirely.
                if(floars.length > 1) {
                    floors.setVisibility(View.VISIBLE);
                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    LinearLayout fl_n;
                    for(int i = 0; i < floars.length; i++) {
                        fl_n = (LinearLayout) layoutInflater.inflate(R.layout.activity_map_floor_button, null, false);
                        // Example: a floor with num 3 gets id 1003; postInitMap and the click
                        // handler decode it by subtracting 1000.
                        fl_n.setId(floars[i].num+1000);
                        ((TextView)fl_n.getChildAt(0)).setText(floars[i].name);
                        floors.addView(fl_n);
                        Log.d("MAP", "initMapUI: " + floars[i].name + " " + floars[i].num);
                        fl_n.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View fl_v) {
                                // Only ids 1000 to 1019, that is floors 0 to 19, switch floors; a
                                // tap on any other button is ignored.
                                if (fl_v.getId() >= 1000 && fl_v.getId() < 1020) {
                                    int fl_n = fl_v.getId() - 1000;
                                    MapManager.switchFloor(fl_n);

                                    LinearLayout floors = (LinearLayout) v.findViewById(R.id.ln_floors);

                                    // Every label is reset to normal and then only the tapped
                                    // floor is made bold.
                                    for(int i = 0; i < floors.getChildCount(); i++) {
                                        ((TextView)((LinearLayout)floors.getChildAt(i)).getChildAt(0)).setTypeface(null,Typeface.NORMAL);
                                    }
                                    ((TextView)((LinearLayout)fl_v).getChildAt(0)).setTypeface(null, Typeface.BOLD);
                                }
                            }
                        });
                    }
                } else {
                    floors.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public Context getCtx() {
        return  getActivity();
    }

    @Override
    public void dialogandexit(String message) {

        // Title and message come from resources; the dialog cannot be cancelled, so OK is the only
        // way out, and it closes the progress dialog too before leaving the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.noexpoplan)
                .setMessage(R.string.expoplanlater)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (initMapDialog != null) {
                                    if (initMapDialog.isShowing()) {
                                        initMapDialog.dismiss();
                                    }
                                }
                                if(stacker != null) {
                                    stacker.removeLastFragment();
                                } else {
                                    onBackPressed();
                                }
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public SQLiteCursor companyInfoByDest(int dest_id) {
        // The _id alias is needed because the cursor feeds a list dialog, which requires an _id
        // column; the rows are companies in pavilions whose dest_id matches, with c_name used as
        // the label.
        return Profile.myDbHelper.select("SELECT pc.comp_id as _id, companies.name as c_name, p.main_name as main_name FROM pav_to_comp as pc " +
                "LEFT JOIN pavilions as p ON p.name_id = pc.pav_name_id AND p.location_id = pc.location_id " +
                "LEFT JOIN companies ON companies.comp_id = pc.comp_id " +
                "where p.dest_id = " + String.valueOf(dest_id));
    }

    @Override
    public void openMapPoisList(final SQLiteCursor cursor) {
        Log.d("MY", "TRY OPEN POIS LIST");
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle("Выберите компанию:");
        cursor.moveToFirst();
        // -1 means no item is preselected; the chosen row gives the company id in column 0 and its
        // name in column 1.
        adb.setSingleChoiceItems(cursor, -1, "c_name", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cursor.moveToPosition(which);
                int poi_id = cursor.getInt(0);
                String poi_name = cursor.getString(1);

                Log.d("MAP", which + " " + poi_id);

                showCompanyDescription(poi_name, poi_id);
                dialog.cancel();
            }
        }).show();
    }

    @Override
    public void openPoiInfo(SQLiteCursor cursor) {
        Log.d("MY", "TRY OPEN POI INFO");
        // Reads the cursor's current row, so the caller must have positioned it already.
        int poi_id = cursor.getInt(0);
        String poi_name = cursor.getString(1);
        showCompanyDescription(poi_name, poi_id);
    }

    protected String getLocaledLocID(String loc_id) {
        // The location id is followed directly by the selected language string, with no separator.
        return loc_id+ DataSettings.getSelectedLanguage();
    }

    private void showCompanyDescription(String poi_name, int poi_id) {
        // A one-element position list with position 0 makes the web view show exactly this
        // company.
        int[] list = new int[1];
        list[0] = poi_id;
        StackableFragment frag = new WebviewFragment();
        Bundle args = new Bundle();
        args.putInt(WebviewFragment.ARG_POS, 0);
        args.putIntArray(WebviewFragment.ARG_POSITIONS, list);

        // Company pages are loaded as local files from the html folder of the current map's data
        // directory.
        args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/");
        String screenId = DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN;
        String title = getActivity().getResources().getText(R.string.companyactivity_header_text).toString();

        args.putString(WebviewFragment.ARG_TYPE, FavoriteType.COMPANY.toString());

        // With no stacker nothing opens, because the web view can only be shown through the stack.
        if(stacker != null) {
            frag.setArguments(args);
            this.stacker.addFragmentToStack(frag, screenId, title);
        }
    }
}
