/*
 * Builds the account menu screen: an in-memory list whose rows depend on whether the profile is
 * logged in, shown through a list adapter that a custom filter feeds. onCreateView builds the row
 * generator, the filter and the adapter, applies the filter, and routes each tap by the row's id
 * column to login, logout or a stacked screen. A logout runs in a background task and then calls
 * refresh, which makes the filter rebuild the rows from the new login state. While the view exists
 * the fragment is registered with the hosting activity, and between resume and pause it is
 * registered with Profile as a sync listener.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.LoginActivity;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.CabinetCustomFilter;
import com.symetix.neoapplib.controls.cursor.ICustomDefinedListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CabinetFragment extends StackableFragment implements SynchListener {
    private ListUniAdapter cabinet_adapter;
    private CabinetCustomFilter cabinet_filter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        stacker.meCurrent(this);

        View view = inflater.inflate(R.layout.cabinet_fragment, container, false);

        // Sends the screen-opened analytics event; a JSONException is swallowed so tracking can
        // never stop the screen from opening.
        try {
            JSONObject props = new JSONObject();
            props.put("screen", "Cabinet");
            MainActivityTemplate.mixpanel.track("Screen opened", props);
        } catch (JSONException e1) {
        }

        // The activity keeps this reference until onDestroyView clears it, so it never points at a
        // fragment whose view is gone.
        MainActivity ma = (MainActivity) getActivity();
        ma.setCabinetFragment(this);

        String bg = MainActivity.getBackgroundF();
        if (bg != null) {
            ImageView v = (ImageView) view.findViewById(R.id.info_bg);
            // decodeFile yields null when the file is missing or cannot be decoded, and then the
            // layout's own image stays.
            Bitmap bitmap = BitmapFactory.decodeFile(bg, new BitmapFactory.Options());
            if (bitmap != null)
                v.setImageBitmap(bitmap);
        }

        listView = (ListView) view.findViewById(R.id.list);

        try {

            cabinet_filter = new CabinetCustomFilter();

            // The generator is asked again on each refresh, so every refresh re-reads the login
            // state and the menu follows logins and logouts.
            cabinet_filter.setSelfDefinedCursorGenerator(new ICustomDefinedListCursorGenerator() {
                @Override
                public InMemListCursor getCursor() throws JSONException {
                    List<InMemRaw> rawsList = new ArrayList<InMemRaw>();
                    // Rows follow the column order {_sep, title, id, showsepline}. Header rows use
                    // id -1, which matches no branch in the click handler, so tapping a header
                    // does nothing.
                    rawsList.add(new InMemRaw(new Object[]{0, "", -1, true}));

                    // Row id 0 is the login or logout entry, and the click handler picks the
                    // action from the live login state rather than from the title shown.
                    if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) {
                        rawsList.add(new InMemRaw(new Object[]{-1, "Выход", 0, false}));
                    } else {
                        rawsList.add(new InMemRaw(new Object[]{-1, "Вход", 0, false}));
                    }


                    rawsList.add(new InMemRaw(new Object[]{0, "", -1, true}));

                    rawsList.add(new InMemRaw(new Object[]{-1, "Избранные", 1, false}));
                    // Logged in, the list has seven rows with ids 0, 1 and 2 on the selectable
                    // ones; logged out it has four rows with ids 0 and 1.
                    if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) {
                        rawsList.add(new InMemRaw(new Object[]{0, "Лиды", -1, true}));
                        rawsList.add(new InMemRaw(new Object[]{-1, "Сканирование посетителей", 2, false}));
                    }

                    return new InMemListCursor(new String[]{"_sep", "title", "id", "showsepline"}, rawsList);
                }

                @Override
                public int getTotal() throws JSONException {
                    // Equals the number of rows with id 0 or above: 3 when logged in (ids 0, 1, 2)
                    // and 2 when logged out (ids 0, 1).
                    return (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) ? 3 : 2;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        // If building the filter threw, no view is returned, and refresh then skips its work
        // because the filter field is still null.
        if (cabinet_filter == null)
            return null;

        // CUSTOM querying is given no database helper, because the rows come from the generator
        // above.
        cabinet_filter.defineQuerying(DBRequestType.CUSTOM, null);

        cabinet_adapter = new ListUniAdapter();
        cabinet_adapter.init("_sep", 2, "", "", getActivity(), R.layout.cabinet_customlist_item, new ListUniParams[]{
                        new ListUniParams(R.id.cabinet_customlist_item1, new String[]{"title"},
                                new int[]{R.id.title_name},
                                new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE}, new ISetterCallback[]{null}, new IStringDataMonade[]{null}),
                        new ListUniParams(R.id.cabinet_customlist_item2, new String[]{"title", "showsepline"},
                                new int[]{R.id.header_title_name,
                                        R.id.separator},
                                new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.BOOL_TO_VISIBILITY})
                }, 0, true,
                new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/", MainActivityTemplate.imageLoader, new DisplayImageOptions.Builder()
                        .imageScaleType(ImageScaleType.EXACTLY).build()
                        , R.drawable.no_logo_placeholder)
        );

        // The listener is set before the filters are applied, so the adapter gets the very first
        // result.
        cabinet_filter.setFilterListener(cabinet_adapter);

        listView.setAdapter(cabinet_adapter);

        try {
            cabinet_filter.applyFilters();
            Log.d("MY", "CABINET FILTER APPLIED");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View itemView, int pos,
                                    long id) {

                // The list has no header view, so pos is used directly as the cursor row.
                if (pos > -1) {
                    cabinet_adapter.cursor.moveToPosition(pos);
                    Log.d("CABINET", "CLICKED: " + pos + " : " + cabinet_adapter.cursor.getInt(2));

                    // Column 2 is the id column of the generated rows, so header rows give -1
                    // here.
                    int clickedId = cabinet_adapter.cursor.getInt(2);
                    if (clickedId == 0) {

                        Log.d("CABINET", "LOGIN");

                        // The login state is read at tap time: logged in starts a background
                        // logout, otherwise the login activity opens.
                        if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) {
                            UserLogoutTask mAuthTask = new UserLogoutTask();
                            mAuthTask.execute((Void) null);
                        } else {
                            ((MainActivity) getActivity()).callActivity(LoginActivity.class);
                        }


                    } else if (clickedId == 1) {

                        StackableFragment frag = new FavoritesFragment();
                        stacker.addFragmentToStack(frag, DrawerLayoutFragment.FAVORITES_SCREEN,
                                getResources().getText(R.string.favorites_title).toString());

                    } else if (clickedId == 2) {

                        StackableFragment frag = new UsersFragment();
                        stacker.addFragmentToStack(frag, DrawerLayoutFragment.USERS_SCREEN,
                                getResources().getText(R.string.scanned_users_title).toString());

                    } else if (clickedId == 3) {

                        StackableFragment frag = new ScanFragment();
                        stacker.addFragmentToStack(frag, DrawerLayoutFragment.SCAN_SCREEN,
                                getResources().getText(R.string.scanning_title).toString());

                    }
                }
            }
        });

        return view;
    }


    /**
     * Lets other code push a screen through this fragment's stacker.
     */
    public void addFragmentToStack(StackableFragment fragment, String fragmentTag, String navTitle) {
        stacker.addFragmentToStack(fragment, fragmentTag, navTitle);
    }

    @Override
    public void refresh() {
        Log.d("CabinetFragment", "refreshed");
        // The filter is null when onCreateView gave up, and a refresh must not fail then.
        if (cabinet_filter != null) {
            try {
                cabinet_filter.refresh();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void finishedSynch() {
        Log.d("CabinetFragment", "finished synch");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity ma = (MainActivity) getActivity();
        ma.setCabinetFragment(null);
    }

    @Override
    public void onResume() {
        // Sync callbacks are received only while the fragment is resumed; onPause removes the
        // listener again.
        super.onResume();
        Profile.addSynchListener(this);
    };


    @Override  public void onPause() {
        super.onPause();
        Profile.removeSynchListener(this);
    };

    /**
     * Once logged out, the menu is shown again for the new state. doInBackground always returns
     * true, so success carries no information.
     */
    public class UserLogoutTask extends AsyncTask<Void, Void, Boolean> {

        private int result;

        UserLogoutTask() {
        }

        @Override
        protected void onPreExecute() {
            Log.d("ASYNCTASK","UserLogoutTask start");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Profile.logout runs on the background thread, off the UI thread.
            Profile.logout();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Log.d("ASYNCTASK","UserLogoutTask stop");
            // Runs on the UI thread after logout, where refresh regenerates the rows so the login
            // entry and the logged-in-only rows change.
            refresh();
        }

        @Override
        protected void onCancelled() {
        }
    }

}
