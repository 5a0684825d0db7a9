/*
 * Builds a vertical screen with a scan button above a list of leads read straight from the leads
 * database. leads() queries the active zone's leads, left-joined to u_fulltext, and copies each
 * row into an in-memory cursor. The filter's self-defined generator calls leads() on every refresh
 * and passes the rows to the adapter. refresh() reruns the filter on the UI thread: once when the
 * view is built, and again whenever Profile reports a finished synch while the fragment is
 * resumed. The stacker must be set before onCreateView, which calls it without a null check.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.filters.CabinetCustomFilter;
import com.symetix.neoapplib.controls.cursor.ICustomDefinedListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The visitors scanned in the active zone, newest first: the visitor's name where the code is a
 * registered visitor's, the code otherwise, and whether the lead has reached the server. The
 * scan button opens ScanFragment; the list follows Profile's synch.
 */
public class UsersFragment extends StackableFragment implements SynchListener {
    private CabinetCustomFilter users_filter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        Button scan = new Button(getActivity());
        scan.setText(R.string.scanning_title);
        view.addView(scan);
        ListView listView = new ListView(getActivity());
        view.addView(listView);

        users_filter = new CabinetCustomFilter();
        users_filter.setSelfDefinedCursorGenerator(new ICustomDefinedListCursorGenerator() {
            @Override
            public InMemListCursor getCursor() {
                return leads();
            }

            @Override
            public int getTotal() {
                return leads().getCount();
            }
        });
        // Custom querying with no database helper: the filter's rows are whatever the generator
        // above returns.
        users_filter.defineQuerying(DBRequestType.CUSTOM, null);
        ListUniAdapter users_adapter = new ListUniAdapter();
        // A single row layout whose "title" column is set as plain text into title_name; the id
        // column is not shown.
        users_adapter.init(null, 0, "", "", getActivity(), R.layout.cabinet_customlist_item, new ListUniParams[]{
                new ListUniParams(R.id.cabinet_customlist_item1, new String[]{"title"}, new int[]{R.id.title_name},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE})
        }, 0, true, null);
        // The adapter becomes the filter's listener and the list's adapter before the first
        // refresh, so the initial rows reach the screen.
        users_filter.setFilterListener(users_adapter);
        listView.setAdapter(users_adapter);
        refresh();

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stacker.addFragmentToStack(new ScanFragment(), DrawerLayoutFragment.SCAN_SCREEN,
                        getResources().getText(R.string.scanning_title).toString());
            }
        });
        return view;
    }

    /**
     * Returns the active zone's leads, newest first, as a cursor with columns id and title. When
     * the leads helper is null or closed it returns an empty cursor without querying.
     */
    private InMemListCursor leads() {
        List<InMemRaw> rows = new ArrayList<>();
        if (Profile.leadsDbHelper != null && !Profile.leadsDbHelper.isClosed()) {
            // The zone is bound as a string argument, and leads with equal times are ordered by
            // id. The left join keeps leads whose shortcode has no u_fulltext row, with a null
            // name.
            Cursor c = Profile.leadsDbHelper.myDataBase.rawQuery("SELECT leads.id, leads.barcode, leads.synched, " +
                    "u_fulltext.name, u_fulltext.surname FROM leads LEFT OUTER JOIN u_fulltext ON u_fulltext.uid = leads.shortcode " +
                    "WHERE leads.zone = ? ORDER BY leads.time DESC, leads.id DESC", new String[]{String.valueOf(Profile.getActiveScanZone())});
            while (c.moveToNext()) {
                // With no matching visitor the raw barcode is shown. Otherwise name and surname
                // are joined and trimmed, so name "X" with an empty surname gives "X".
                String who = c.isNull(3) ? c.getString(1) : (c.getString(3) + " " + c.getString(4)).trim();
                String state = getResources().getString(c.getInt(2) == 1 ? R.string.lead_synched : R.string.lead_not_synched);
                // Only a synched value of exactly 1 reads as synched. Each title has the form "who
                // (state)".
                rows.add(new InMemRaw(new Object[]{c.getLong(0), who + " (" + state + ")"}));
            }
            c.close();
        }
        return new InMemListCursor(new String[]{"id", "title"}, rows);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only between onResume and onPause keeps finishedSynch from reaching this
        // fragment while it is off screen.
        Profile.addSynchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Profile.removeSynchListener(this);
    }

    @Override
    public void finishedSynch() {
        refresh();
    }

    @Override
    public void refresh() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception from the refresh is printed and does not propagate out of the
                    // posted task.
                    users_filter.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
