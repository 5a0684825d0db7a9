/*
 * Shows a day-by-day event schedule as a list, with one tab-like button per date found in the
 * database. When the view is created, initFilter reads the distinct dates, optionally narrowed by
 * the theme ids in filters, and turns each into a day-number and month-name pair. initViews then
 * builds the date buttons once the holder has been measured. fillData builds the static
 * ScheduleFilter and the list adapter, and applyDayFilter narrows the list to the date at
 * currentDayIndex. A day-button click, the registered data-update callback and a list-item tap
 * each go back through that shared filter, cursor or fragment stack.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.DataUpdateListener;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.ScheduleFilter;
import com.symetix.main.aquatherm.activities.filters.ScheduleQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends ModuleFragment implements DataUpdateListener {

    private List<Pair<String, List<Object>>> sch_filters;
    private List<Pair<String, List<String>>> dayFilter;

    /**
     * Static, so dataRefresh and other code reach the filter of whichever instance last ran
     * fillData.
     */
    public static ScheduleFilter schedule_filter;

    private ListUniAdapter schedule_adapter;
    private ListView listView;

    private List<String> days = new ArrayList<>();
    private List<Pair<String, String>> daysFormated = new ArrayList<>();

    private List<View> dayButtons = new ArrayList<>();
    /**
     * Index into days and daysFormated of the selected date; applyDayFilter keeps only the entry
     * at this position.
     */
    private int currentDayIndex = 0;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The call order matters: initFilter fills days and daysFormated before initViews tests them,
     * fillData needs the listView that initViews finds, and updateUI checks the list that
     * initFilter built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);
        View view = inflater.inflate(R.layout.activity_schedule, container, false);

        try {
            // Records a "Screen opened" analytics event tagged Schedule; a JSON failure only skips
            // the event.
            JSONObject properties_obj = new JSONObject();
            properties_obj.put("screen", "Schedule");
            MainActivityTemplate.mixpanel.track("Screen opened", properties_obj);
        } catch (JSONException e) {
        }

        Log.d("SCHEDULE", "Schedule");
        initFilter();
        initViews(view, inflater);
        fillData();
        updateUI();

        ImageView adView = (ImageView) view.findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(adView, getActivity());
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });

        // Registers this fragment with MainActivity so that dataRefresh can re-run the schedule
        // query.
        MainActivity.setDataUpdateListener(this);
        return view;
    }

    /**
     * A selected button shows its background view and white date and month text; an unselected one
     * hides the background entirely (GONE) and uses checked_color text.
     */
    private void highlightDayButton(View db, boolean selected) {
        View bg = db.findViewById(R.id.date_button_bg);
        if ( selected )
            bg.setVisibility( View.VISIBLE );
        else
            bg.setVisibility( View.GONE );
        int color = ContextCompat.getColor(getActivity(), R.color.whitecolor);
        if ( !selected )
            color = ContextCompat.getColor(getActivity(), R.color.checked_color);
        TextView dateTV = (TextView) db.findViewById(R.id.date);
        dateTV.setTextColor( color );
        TextView monthTV = (TextView) db.findViewById(R.id.month);
        monthTV.setTextColor( color );
    }

    private void initViews(View view, final LayoutInflater inflater) {
        listView = (ListView) view.findViewById(R.id.list);
        Log.d("SCHEDULE", "listView " + listView);

        // The header is added only when at least one date exists, and ItemClickListener uses the
        // same test to shift tap positions by one.
        if ( days.size() > 0 )
            listView.addHeaderView(inflater.inflate(R.layout.schedule_header, null, false));

        for ( String d : days ) {
            Log.d("SCHEDULE", "GOT DAY: " + d);
        }
        Log.d("SCHEDULE", "dayButtons: " + dayButtons.size());
        // Buttons kept from an earlier view are detached from their old parent before the list is
        // cleared, so a recreated view starts with none.
        if ( dayButtons.size() > 0 ) {
            Log.d("SCHEDULE", "parent: " + ( (LinearLayout) dayButtons.get(0).getParent()) );
            LinearLayout parent = (LinearLayout) dayButtons.get(0).getParent();
            if ( parent != null )
                parent.removeAllViews();
        }
        dayButtons.clear();
        final LinearLayout holder = (LinearLayout) view.findViewById(R.id.day_buttons);
        holder.forceLayout();
        final ViewTreeObserver observer= holder.getViewTreeObserver();
        // Buttons are sized from the holder's measured width, which is only known after layout, so
        // their creation waits for the first global layout pass.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int holderWidth = holder.getWidth();
                // The listener removes itself at once so the buttons are built a single time per
                // view.
                holder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // A schedule removed before its first layout builds no buttons.
                if ( !isAdded() )
                    return;
                if ( daysFormated.size() > 0 ) {
                    // Each button gets an equal share of the width, e.g. a 720-pixel holder with 3
                    // dates gives buttons 240 pixels wide; integer division drops any remainder.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(holderWidth / daysFormated.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    int i = 0;
                    for ( Pair<String, String> d : daysFormated ) {
                        Log.d("SCHEDULE", "GOT FORMATTED DAY: " + d.key + " : " + d.value + " : " + holderWidth + " : " + ( holderWidth / daysFormated.size() ) );
                        final View dayButton = inflater.inflate(R.layout.schedule_button, null, false);
                        TextView dateTV = (TextView) dayButton.findViewById(R.id.date);
                        dateTV.setText(d.key);
                        TextView monthTV = (TextView) dayButton.findViewById(R.id.month);
                        monthTV.setText(d.value);
                        holder.addView(dayButton, params);
                        // The tag holds the button's index, which matches its position in
                        // daysFormated and days; the click handler reads it back as the selected
                        // index.
                        dayButton.setTag(i);
                        // Only the first button starts highlighted, matching the initial
                        // currentDayIndex of 0.
                        if ( i == 0 )
                            highlightDayButton(dayButton, true);
                        ++i;
                        dayButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("MY", "DAY BUTTON CLICKED: " + v.getTag());
                                // Re-highlights every button, selecting only the one whose index
                                // equals the tag. It stores that index and re-filters the list, so
                                // tapping the third button sets currentDayIndex to 2 and shows the
                                // events of days.get(2).
                                int sel_i = (int) v.getTag();
                                int i = 0;
                                for ( View db : dayButtons ) {
                                    boolean selected = (i == sel_i);
                                    Log.d("MY", "DAY BUTTON CLICKED: " + v.getTag() + " " + selected);
                                    highlightDayButton(db, selected);
                                    if ( selected ) {
                                        currentDayIndex = i;
                                        applyDayFilter();
                                    }
                                    ++i;
                                }
                            }
                        });
                        dayButtons.add(dayButton);
                    }
                } else
                    holder.setVisibility(View.GONE);
            }
        });
    }

    private void showSchedule() {

    }

    /**
     * Builds sch_filters and the date lists from the database. Each entry of filters becomes a
     * theme-id value and an OR clause, so filters 4 and 7 give "WHERE theme_to_ev.th_id = 4 OR
     * theme_to_ev.th_id = 7". With no filters the query has no WHERE and covers every date.
     */
    private void initFilter() {
        sch_filters = new ArrayList<Pair<String, List<Object>>>();
        days.clear();
        String where = "";
        if (filters != null && filters.length > 0) {
            List<Object> fv = new ArrayList<>();
            for (int i = 0; i < filters.length; i++) {
                fv.add(Long.valueOf(filters[i]));
                String wh_filt = "theme_to_ev.th_id = " + filters[i];
                if (where.isEmpty())
                    where = "WHERE " + wh_filt;
                else
                    where += " OR " + wh_filt;
            }
            sch_filters.add(new Pair<String, List<Object>>("ev_themes.th_id", fv));
        }

        // Distinct day_filter values sorted ascending; these sorted values define the order of the
        // buttons and the indexes used everywhere else.
        final SQLiteCursor day_filters = Profile.myDbHelper.select("SELECT distinct(day_filter) as sort FROM ev_dates LEFT JOIN theme_to_ev ON theme_to_ev.ev_id = ev_dates.ev_id " + where + " ORDER BY sort");
        // The first row is read separately because moveToFirst already positions on it, and the
        // loop then continues with moveToNext; an empty result adds no day_filter pair.
        if (day_filters.moveToFirst()) {
            days.add(day_filters.getString(0));
            List<Object> fv = new ArrayList<>();
            fv.add(day_filters.getString(0));
            while (day_filters.moveToNext()) {
                days.add(day_filters.getString(0));
                fv.add(day_filters.getString(0));
            }
            sch_filters.add(new Pair<String, List<Object>>("day_filter", fv));
        }
        day_filters.close();

        // Dates are expected in month.day.year form and become a two-digit day and a full month
        // name for the button labels.
        DateFormat formatterFrom = new SimpleDateFormat("MM.dd.yyyy");
        DateFormat formatterToDay = new SimpleDateFormat("dd");
        DateFormat formatterToMonth = new SimpleDateFormat("MMMM");
        daysFormated.clear();
        for ( String day : days ) {
            try {
                Date date = formatterFrom.parse(day);
                daysFormated.add(new Pair<String, String>(formatterToDay.format(date), formatterToMonth.format(date)));
            } catch (ParseException e) {
                // An unparseable date still gets an empty label pair, so daysFormated stays
                // index-aligned with days.
                daysFormated.add(new Pair<String, String>("", ""));
                e.printStackTrace();
            }
        }
    }

    /**
     * The initial applyDayFilter runs before the query generator and data source are set, and
     * refresh is only called after the adapter is registered as the filter's listener.
     */
    private void fillData() {
        schedule_filter = new ScheduleFilter(sch_filters);
        applyDayFilter();

        schedule_filter.setQueryGenerator( new ScheduleQueryGenerator() );
        schedule_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        schedule_adapter = new ListUniAdapter();
        // The first parameter set binds event rows, mapping each listed column to the view at the
        // same index with the data type at that index. The second binds separator rows, with a
        // title and a group count.
        schedule_adapter.init("_sep", 2, "", "", getActivity(), R.layout.list_item_schedule, new ListUniParams[]{
                new ListUniParams(
                        R.id.list_item_schedule_part2,
                        new String[]{"time", "now_text", "title", "added", "note", "color"},
                        new int[]{
                                R.id.list_item_schedule_part2_tv_time,
                                R.id.list_item_schedule_part2_tv_now,
                                R.id.list_item_schedule_part2_tv_title,
                                R.id.list_item_schedule_checkbox,
                                R.id.list_item_event_note,
                                R.id.list_item_event_color
                        },
                        new DataSetType[]{
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.BOOL_TO_CHECKBOX_STATE,
                                DataSetType.BOOL_TO_VISIBILITY,
                                DataSetType.INT_TO_BGCOLOR
                        },
                        new ISetterCallback[]{
                                null, null, null,
                                new ISetterCallback() {
                                    @Override
                                    public void callback(DataSetType type, Object[] data) {
                                        // Fired by the checkbox bound to the "added" column:
                                        // data[0] is the event id as a Long and data[1] the new
                                        // checked state, which adds the event to or removes it
                                        // from the profile's event favorites.
                                        if ((Boolean) data[1])
                                            Profile.addToFavorites((Long) data[0], FavoriteType.EVENT);
                                        else
                                            Profile.removeFromFavorites((Long) data[0], FavoriteType.EVENT);
                                    }
                                },
                                null,
                                null
                        }
                ),
                new ListUniParams(
                        R.id.list_item_schedule_part1,
                        new String[]{"title", "sepCounter"},
                        new int[]{
                                R.id.separator_schedule_name,
                                R.id.separator_schedule_count
                        },
                        new DataSetType[]{
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT
                        },
                        new ISetterCallback[]{null, null},
                        new IStringDataMonade[]{null, null},
                        new IBackgroundResourceCallback() {
                            @Override
                            public void setBackground(View v, boolean first_group, boolean last_group, boolean first_after_sep, boolean last_before_sep) {}
                        }
                )
        }, 0, true, null);

        schedule_filter.setFilterListener(schedule_adapter);
        // A failed first query is only printed, leaving the list with whatever the adapter holds.
        try {
            schedule_filter.refresh();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        listView.setAdapter(schedule_adapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Re-reads the dates with the same theme clause as initFilter and refills days, then filters
     * the list to the single date at currentDayIndex plus the theme ids. An out-of-range index
     * yields an empty date list.
     */
    private void applyDayFilter() {
        days.clear();
        Log.d("MY", "SCHEDULE MODULE FILTER: " + filters);
        String where = "";
        List<Object> theme_id_list = new ArrayList<>();
        if (filters != null && filters.length > 0) {
            for (int i = 0; i < filters.length; i++) {
                theme_id_list.add(Long.valueOf(filters[i]));
                String wh_filt = "theme_to_ev.th_id = " + filters[i];
                if (where.isEmpty())
                    where = "WHERE " + wh_filt;
                else
                    where += " OR " + wh_filt;
            }
        }

        SQLiteCursor day_filters = Profile.myDbHelper.select("SELECT distinct(day_filter) as sort FROM ev_dates LEFT JOIN theme_to_ev ON theme_to_ev.ev_id = ev_dates.ev_id " + where + " ORDER BY sort");
        if (day_filters.moveToFirst()) {
            days.add(day_filters.getString(0));
            List<Object> fv = new ArrayList<>();
            fv.add(day_filters.getString(0));
            while (day_filters.moveToNext()) {
                days.add(day_filters.getString(0));
                fv.add(day_filters.getString(0));
            }
            // Appends another day_filter pair to sch_filters on every call; the filter applied
            // below is dayFilter, not sch_filters.
            sch_filters.add(new Pair<String, List<Object>>("day_filter", fv));
        }
        day_filters.close();

        List<String> list = new ArrayList<>();
        for ( int i = 0; i < days.size(); ++i )
            if ( i == currentDayIndex )
                list.add(days.get(i));

        dayFilter = new ArrayList<>();
        dayFilter.add(new Pair<String, List<String>>("day_filter", list));
        dayFilter.add(new Pair("ev_themes.th_id", theme_id_list));

        schedule_filter.setFilter(dayFilter);
        try {
            schedule_filter.applyFilters();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * With currentDayIndex at its initial 0, this shows the "no schedule" dialog exactly when no
     * date was found.
     */
    private void updateUI() {
        if (currentDayIndex >= daysFormated.size()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.noschedule).setMessage(R.string.schedulelater)
                    .setCancelable(false)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Called through DataUpdateListener; it re-runs the query on the shared static filter, and any
     * exception, including a filter not yet built, is swallowed.
     */
    public void dataRefresh() {
        try {
            ScheduleFragment.schedule_filter.refresh();
        } catch ( Exception e ) {}
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Collects the integer in column 2 of every adapter row into an array sized by the
            // cursor's row count, giving one id per row in list order.
            int[] list = new int[
                    ScheduleFragment.this.schedule_adapter.cursor.getCount()
                    ];
            int i = 0;
            if ( ScheduleFragment.this.schedule_adapter.cursor.moveToFirst() )
                do {
                    list[i++] = ScheduleFragment.this.schedule_adapter.cursor.getInt(2);
                } while ( ScheduleFragment.this.schedule_adapter.cursor.moveToNext() );
            // the list header occupies position 0
            if ( ScheduleFragment.this.days.size() > 0 )
                --position;
            // A tap on the header becomes -1 and is ignored; with the header, the first event row
            // (position 1) maps to index 0.
            if ( position < 0 )
                return;
            long l = list[position];
            // The detail screen receives the tapped index, every row id and a local HTML path
            // prefix under the current map directory, so it can show this event and move between
            // its neighbours.
            StackableFragment frag = new WebviewFragment();
            Bundle args = new Bundle();
            args.putInt( WebviewFragment.ARG_POS, position );
            args.putIntArray( WebviewFragment.ARG_POSITIONS, list );
            args.putString( WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/ev" );
            args.putString( WebviewFragment.ARG_TYPE, FavoriteType.EVENT.toString() );

            frag.setArguments(args);

            stacker.addFragmentToStack(frag, DrawerLayoutFragment.EVENT_INFO_SCREEN, ScheduleFragment.this.getResources().getText(R.string.eventactivity_header_text).toString());
        }
    }
}
