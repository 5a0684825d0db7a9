/*
 * Puts a search field over a ListView whose rows come from an in-memory cursor rather than from a
 * query. The SearchFilter gets a self-defined cursor generator that calls search(), and the
 * ListUniAdapter is its listener. Each edit stores the trimmed text that search() reads, passes it
 * to the filter and refreshes the filter. _sep tells header rows (0) from item rows (-1). kind
 * indexes the parallel KIND_ arrays that the tap handler uses to open a WebviewFragment.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.SearchFilter;
import com.symetix.neoapplib.controls.cursor.ICustomDefinedListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Companies, events and speakers whose names contain the typed text, each kind under its header.
 * Empty text lists nothing. A tap opens the item's page, paging through the found items of its
 * kind.
 */
public class SearchFragment extends ModuleFragment {
    /**
     * The order matters: search() fills rows in this order, and the tap handler reads index 0 as
     * _sep, 1 as id and 3 as kind.
     */
    private static final String[] COLUMNS = {"_sep", "id", "name", "kind", "none"};
    /** Per kind: its rows' SQL, its page prefix, its header, its type and screen. */
    private static final String[] KIND_SQL = {
            "SELECT comp_id, name FROM companies WHERE name LIKE ? ORDER BY name COLLATE NOCASE",
            "SELECT ev_id, title FROM ev_dates WHERE title LIKE ? GROUP BY ev_id ORDER BY title COLLATE NOCASE",
            "SELECT sp_id, name FROM speakers WHERE name LIKE ? ORDER BY name COLLATE NOCASE"};
    /**
     * The KIND_ arrays are parallel and indexed by kind 0 to 2, so reordering one without the
     * others mismatches SQL, pages and screens. Companies have an empty prefix, so their pages sit
     * directly in data/html.
     */
    private static final String[] KIND_PREFIX = {"", "ev", "sp"};
    private static final int[] KIND_HEADER = {R.string.cabinet_task, R.string.cabinet_shedule, R.string.cabinet_speakers};
    private static final FavoriteType[] KIND_TYPE = {FavoriteType.COMPANY, FavoriteType.EVENT, FavoriteType.SPEAKER};
    private static final String[] KIND_SCREEN = {DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN,
            DrawerLayoutFragment.EVENT_INFO_SCREEN, DrawerLayoutFragment.SPEAKER_INFO_SCREEN};
    private static final int[] KIND_TITLE = {R.string.companyactivity_header_text,
            R.string.eventactivity_header_text, R.string.speakeractivity_header_text};

    /**
     * The field starts empty, so the first cursor lists nothing. It is shared between the text
     * watcher and search().
     */
    private String text = "";
    private SearchFilter search_filter;
    private ListUniAdapter search_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (stacker != null)
            stacker.meCurrent(this);
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setHint(R.string.searchactivity_header_text);
        view.addView(edit);
        ListView listView = new ListView(getActivity());
        view.addView(listView);

        List<Pair<String, List<Object>>> filters = new ArrayList<>();
        // The search entry starts with an empty value list; the text is held in the text field
        // instead.
        filters.add(new Pair<String, List<Object>>(SearchFilter.SEARCH_KEY, new ArrayList<Object>()));
        try {
            search_filter = new SearchFilter(filters, text);
        } catch (Exception e) {
            e.printStackTrace();
            // When the filter can't be built, the bare view is returned, and typing and taps then
            // do nothing.
            return view;
        }
        search_filter.setSelfDefinedCursorGenerator(new ICustomDefinedListCursorGenerator() {
            @Override
            public InMemListCursor getCursor() {
                return search();
            }

            @Override
            public int getTotal() {
                // The count reruns all three queries, header rows included.
                return search().getCount();
            }
        });
        // CUSTOM with no database helper: rows come from the generator above.
        search_filter.defineQuerying(DBRequestType.CUSTOM, null);

        search_adapter = new ListUniAdapter();
        // The "none" column is 0 on every row and is bound to the item layout's three visibility
        // views.
        search_adapter.init("_sep", 1, "", "", getActivity(), R.layout.catalog_list_category_item, new ListUniParams[]{
                new ListUniParams(R.id.catalog_list_category_item1, new String[]{"name", "none", "none", "none"},
                        new int[]{R.id.category_name, R.id.company_icon_wrapper, R.id.list_item_category_checkbox,
                                R.id.list_item_catalog_note},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.BOOL_TO_VISIBILITY,
                                DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_VISIBILITY}),
                new ListUniParams(R.id.catalog_list_category_item2, new String[]{"name", "sepCounter"},
                        new int[]{R.id.separator_category_name, R.id.separator_category_count},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT})
        }, 0, true, null);
        search_filter.setFilterListener(search_adapter);
        listView.setAdapter(search_adapter);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes text of only spaces count as empty, so such text lists nothing.
                text = s.toString().trim();
                search_filter.setFilter(text);
                try {
                    search_filter.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The ListView has no header views, so the tapped position is also the cursor
                // position.
                Cursor c = search_adapter.cursor;
                c.moveToPosition(position);
                // A tap on a header row (_sep 0) is ignored.
                if (c.getInt(0) == 0)
                    return;
                int kind = c.getInt(3);
                List<Integer> ids = new ArrayList<>();
                int pos = 0;
                // Collects the ids of the tapped kind's items in list order, and pos becomes the
                // tapped item's index among them. For example, rows header, A, B, header, E1, E2:
                // a tap at position 5 gives ids [E1, E2] and pos 1.
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                    if (c.getInt(0) != 0 && c.getInt(3) == kind) {
                        if (c.getPosition() == position)
                            pos = ids.size();
                        ids.add(c.getInt(1));
                    }
                // The Bundle takes an int[], so the boxed list is copied.
                int[] list = new int[ids.size()];
                for (int i = 0; i < list.length; i++)
                    list[i] = ids.get(i);
                WebviewFragment frag = new WebviewFragment();
                Bundle args = new Bundle();
                args.putInt(WebviewFragment.ARG_POS, pos);
                args.putIntArray(WebviewFragment.ARG_POSITIONS, list);
                // The kind's prefix is added to the expo's html folder path.
                args.putString(WebviewFragment.ARG_PREFIX, "file://" + MainActivity.currentMapDir() + "/data/html/" + KIND_PREFIX[kind]);
                args.putString(WebviewFragment.ARG_TYPE, KIND_TYPE[kind].toString());
                frag.setArguments(args);
                stacker.addFragmentToStack(frag, KIND_SCREEN[kind], getResources().getText(KIND_TITLE[kind]).toString());
            }
        });
        return view;
    }

    /**
     * Rows of the three kinds that match the text, each kind that has any under its header.
     * The kind column is 0 for companies, 1 for events, 2 for speakers; "none" hides the row's marks.
     */
    private InMemListCursor search() {
        List<InMemRaw> rows = new ArrayList<>();
        if (!text.isEmpty()) {
            for (int kind = 0; kind < KIND_SQL.length; kind++) {
                // "%text%" makes LIKE a contains-match; a % or _ typed by the user also acts as a
                // wildcard.
                Cursor c = Profile.myDbHelper.myDataBase.rawQuery(KIND_SQL[kind], new String[]{"%" + text + "%"});
                // The header is added only when the kind has rows. It carries id -1 and its text
                // comes from KIND_HEADER.
                if (c.getCount() > 0)
                    rows.add(new InMemRaw(new Object[]{0, -1, getResources().getText(KIND_HEADER[kind]).toString(), kind, 0}));
                while (c.moveToNext())
                    rows.add(new InMemRaw(new Object[]{-1, c.getInt(0), c.getString(1), kind, 0}));
                c.close();
            }
        }
        // Empty text gives a cursor with these columns and no rows.
        return new InMemListCursor(COLUMNS, rows);
    }
}
