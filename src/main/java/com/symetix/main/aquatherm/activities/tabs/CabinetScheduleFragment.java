/*
 * Lists the favourite events in ev_fav from Profile.myDbHelper in order of start time. The custom
 * filter's fixed query gives each row its time text, title, an added flag of 1, a note flag and a
 * theme colour, which the adapter maps to the row's views. Unchecking a row removes that event
 * from favourites and reruns the query, so the row disappears. Tapping a row passes every listed
 * id and the tapped position to a paging WebviewFragment. That fragment is pushed on the parent's
 * stack, so this fragment must be nested in a FavoritesFragment.
 */
package com.symetix.main.aquatherm.activities.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.CabinetCustomFilter;
import com.symetix.main.aquatherm.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.aquatherm.activities.fragments.FavoritesFragment;
import com.symetix.main.aquatherm.activities.fragments.StackableFragment;
import com.symetix.main.aquatherm.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.List;

/**
 * The favourite events tab: unchecking one removes it, a tap opens its page.
 */
public class CabinetScheduleFragment extends StackableFragment {
    /**
     * Kept as a field so the click listener can read every row's id.
     */
    private ListUniAdapter schedule_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_catalog, container, false);
        rootView.findViewById(R.id.advertise_img).setVisibility(View.GONE);
        ListView listView = (ListView) rootView.findViewById(R.id.list);

        // Final so the checkbox callback can rerun the query after a removal.
        final CabinetCustomFilter schedule_filter = new CabinetCustomFilter();
        schedule_filter.setQueryGenerator(new IUniFilterQueryGenerator() {
            @Override
            public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) {
                // A non-empty str_time is shown as it is. Otherwise start_time, in Unix seconds,
                // is formatted as day.month hour:minute, and SQLite does this in UTC because
                // 'localtime' is not given. now_text is always empty. GROUP BY keeps one row per
                // event even when several notes or themes join, and SQLite takes the colour from
                // one of the grouped rows. The query ignores the filter values, start and limit.
                return new Pair<>("SELECT ev_dates.ev_id as id, -1 as _sep, case when str_time!='' then str_time " +
                        "else strftime('%d.%m %H:%M', start_time, 'unixepoch') end as time, title, '' as now_text, 1 as added, " +
                        "case when ev_notes.ev_id IS NULL then 0 else 1 end as note, ev_themes.color as color FROM ev_dates " +
                        "INNER JOIN ev_fav ON ev_dates.ev_id = ev_fav.ev_id " +
                        "LEFT OUTER JOIN ev_notes ON ev_dates.ev_id = ev_notes.ev_id " +
                        "LEFT OUTER JOIN theme_to_ev ON theme_to_ev.ev_id = ev_dates.ev_id " +
                        "LEFT OUTER JOIN ev_themes ON theme_to_ev.th_id = ev_themes.th_id " +
                        "GROUP BY ev_dates.ev_id ORDER BY start_time", req_type);
            }

            @Override
            public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
                return null;
            }
        });
        // Runs the generated query against Profile.myDbHelper.
        schedule_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        schedule_adapter = new ListUniAdapter();
        // Columns, view ids and data types are paired by index. The callback sits at the index of
        // added, so it fires for the checkbox state. note sets the note mark's visibility, and
        // color becomes the colour strip's background.
        schedule_adapter.init("_sep", 0, "", "", getActivity(), R.layout.list_item_schedule, new ListUniParams[]{
                new ListUniParams(R.id.list_item_schedule_part2, new String[]{"time", "now_text", "title", "added", "note", "color"},
                        new int[]{R.id.list_item_schedule_part2_tv_time, R.id.list_item_schedule_part2_tv_now,
                                R.id.list_item_schedule_part2_tv_title, R.id.list_item_schedule_checkbox,
                                R.id.list_item_event_note, R.id.list_item_event_color},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_TEXTVIEW_MEDIUM,
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.BOOL_TO_CHECKBOX_STATE,
                                DataSetType.BOOL_TO_VISIBILITY, DataSetType.INT_TO_BGCOLOR},
                        new ISetterCallback[]{null, null, null, new ISetterCallback() {
                            @Override
                            public void callback(DataSetType dst, Object[] params) {
                                // params[0] is used as the event id and params[1] as the new
                                // checked state; only unchecking acts.
                                if (!(Boolean) params[1]) {
                                    Profile.removeFromFavorites((Long) params[0], FavoriteType.EVENT);
                                    try {
                                        // The removed event no longer joins ev_fav, so the rerun
                                        // query drops its row.
                                        schedule_filter.refresh();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, null, null},
                        new IStringDataMonade[]{null, null, null, null, null, null}),
                new ListUniParams(R.id.list_item_schedule_part1, new String[]{}, new int[]{}, new DataSetType[]{})
        }, 0, true, null);
        // The listener is attached before the first refresh so the initial rows reach the adapter.
        schedule_filter.setFilterListener(schedule_adapter);
        listView.setAdapter(schedule_adapter);
        try {
            schedule_filter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collects the ids in list order. For example, ids 42 and 9 with a tap on the
                // first give positions {42, 9} and pos 0, and the pager first shows ev42.html.
                int[] list = new int[schedule_adapter.getCount()];
                for (int i = 0; i < list.length; i++)
                    list[i] = (int) schedule_adapter.getItemId(i);
                StackableFragment frag = new WebviewFragment();
                Bundle args = new Bundle();
                args.putInt(WebviewFragment.ARG_POS, position);
                args.putIntArray(WebviewFragment.ARG_POSITIONS, list);
                // The "ev" ending makes each page this prefix plus "ev" plus the id plus ".html".
                args.putString(WebviewFragment.ARG_PREFIX, "file://" + MainActivity.currentMapDir() + "/data/html/ev");
                // The type is passed by enum name; WebviewFragment reads it back with valueOf.
                args.putString(WebviewFragment.ARG_TYPE, FavoriteType.EVENT.toString());
                frag.setArguments(args);
                ((FavoritesFragment) getParentFragment()).addFragmentToStack(frag, DrawerLayoutFragment.EVENT_INFO_SCREEN,
                        getResources().getText(R.string.eventactivity_header_text).toString());
            }
        });
        return rootView;
    }
}
