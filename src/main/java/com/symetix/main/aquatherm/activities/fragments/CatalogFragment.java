/*
 * Shows a category tree from the local database as a drill-down list, with a header naming the
 * current category and an ad image above it. Two stacks hold the path: category ids, whose bottom
 * entry is the root found by category_type 6, and display names, which has one entry per level
 * below the root. Tapping a subcategory reloads the filter with that id and pushes onto both
 * stacks, and back pops both and reloads the parent. Tapping a company opens a web view screen
 * with the ids of the companies in the current list. The adapter outlives view recreation and is
 * attached to each new list.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.DataUpdateListener;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.CatalogFilter;
import com.symetix.main.aquatherm.activities.filters.CatalogQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends ModuleFragment implements DataUpdateListener {
    private View fragView;
    private ListUniAdapter catalog_adapter;
    private CatalogFilter catalog_filter;
    private ListView listView;
    private View listViewHeader;
    private TextView headerText;
    /**
     * Bottom entry is the root category id, and each deeper level pushes one id; a size of 1 means
     * the list is at the root.
     */
    private Stack<Integer> mIdStack = new Stack<Integer>();
    /**
     * Holds one fewer entry than mIdStack because the root has no name; an empty stack hides the
     * header.
     */
    private Stack<String> mNameStack = new Stack<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        stacker.meCurrent(this);

        View view = inflater.inflate(R.layout.activity_catalog, container, false);

        try {
            JSONObject props = new JSONObject();
            props.put("screen", "Catalog");
            MainActivityTemplate.mixpanel.track("Screen opened", props);
        } catch (JSONException e1) {
        }

        listView = (ListView) view.findViewById(R.id.list);

        Log.d("MY", "ON CREATE VIEW");

        // Must run after listView is assigned, because initFilter attaches the adapter and the
        // header to it.
        initFilter();

        ImageView adView = (ImageView) view.findViewById(R.id.advertise_img);

        AdsSpinner.setAdView(adView, getActivity());

        AdsSpinner.updateAdView();

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                AdsSpinner.activateAd();
            }
        });

        fragView = view;

        // The activity calls dataRefresh on this fragment later, which re-runs the current catalog
        // query.
        MainActivity.setDataUpdateListener(this);

        return fragView;
    }

    private void showMapButton(boolean show) {
    }

    @Override
    public boolean onBackPressed() {
        // At the root, false hands the back press to the host; otherwise one level is popped.
        // Example: ids [R, 12, 40] and names ["Pumps", "Seals"] become [R, 12] and ["Pumps"], so
        // the filter reloads 12 and the header shows "Pumps".
        if (mIdStack.size()==1) {
            return false;
        }
        else
        {
            mIdStack.pop();

            //Get current category parent
            int id = mIdStack.lastElement();

            //Get list of categories by parent_id = id and place'em into catalog_filter var
            setCatalogId(id);

            mNameStack.pop(); // Remove current name

            updateCategoryName();
            if (mIdStack.size()>1)
                showMapButton(true);
            else
                showMapButton(false);

            return true;
        }
    }

    private void setCatalogId(int id) {
        Log.d("MY", "SET FILTER: "+id);
        // Exceptions from the refresh are swallowed, so a failed query leaves the list showing
        // what it had before.
        catalog_filter.setFilter(id, isVenued);
        try {
            catalog_filter.refresh();
        }
        catch (Exception e) {
        }
    }

    private void initFilter() {
        Log.d("MY", "REINIT FILTER");
        // Init filter to initial catalog id state
        listViewHeader = getActivity().getLayoutInflater().inflate(R.layout.catalog_list_header, null);
        headerText = (TextView)listViewHeader.findViewById(R.id.catalog_header_categoty_name);
        headerText.setVisibility(View.GONE);

        //  ТЕПЕРЬ ТУТ МЫ ОПРЕДЕЛЯЕМ НАЧАЛЬНЫЙ ID для САМОГО ПЕРВОГО УРОВНЯ КОМПАНИЙ
        if (mIdStack.isEmpty()) {
            // Requires at least one category with category_type 6, since moveToFirst is not
            // checked before reading; the first row's id becomes the root.
            SQLiteCursor c = Profile.myDbHelper.select("SELECT cat_id FROM categories WHERE category_type = 6");
            c.moveToFirst();
            int companies_cat_id = c.getInt(0);
            c.close();
            mIdStack.push(companies_cat_id);
        }
        else {
            mIdStack.peek();
            // After the view is recreated, the header text is restored from the name stack that
            // survived.
            updateCategoryName();
        }

        // The filter gets a single condition keyed "parent" with a null value.
        List<Pair<String, List<Object>>> cat_filters = new ArrayList<Pair<String, List<Object>>>();
        List<Object> cat_filt_val = new ArrayList<Object>();
        cat_filt_val.add(null);
        cat_filters.add(new Pair<String, List<Object>>("parent", cat_filt_val));

        try {

            //  В ЭТОЙ СТЕМЕ ДЛЯ ФИЛЬТРОВ ВСЕГДА ИСПОЛЬЗУЕТСЯ ПОЛЕ parent
            catalog_filter = new CatalogFilter(cat_filters, -1l, isVenued);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (catalog_filter == null)
            return;

        CatalogQueryGenerator qgen = new CatalogQueryGenerator(getActivity());
        catalog_filter.setQueryGenerator(qgen);
        catalog_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        // Built only once per fragment instance, so the adapter and the visible position saved in
        // onPause survive view recreation.
        if (catalog_adapter == null) {
            catalog_adapter = new ListUniAdapter();
            // The item layout binds the columns name, icon (twice), is_comp, added, bolded and
            // note to the text, the icon or gone, the icon wrapper's visibility, the checkbox's
            // visibility and state, bold text, and the note's visibility.
            catalog_adapter.init("_sep", 2, "", "", getActivity(), R.layout.catalog_list_category_item, new ListUniParams[]{
                            new ListUniParams( R.id.catalog_list_category_item1, new String[]{"name", "icon", "icon", "is_comp", "added", "bolded", "note"},
                                    new int[]{R.id.category_name, R.id.company_icon, R.id.company_icon_wrapper,
                                            R.id.list_item_category_checkbox, R.id.list_item_category_checkbox, R.id.category_name,
                                            R.id.list_item_catalog_note},
                                    new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_IMAGEVIEW_OR_GONE, DataSetType.BOOL_TO_VISIBILITY,
                                            DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_CHECKBOX_STATE, DataSetType.BOOL_TO_BOLDED,
                                            DataSetType.BOOL_TO_VISIBILITY},
                                    new ISetterCallback[]{null, null, null, null, new ISetterCallback() {
                                        @Override
                                        public void callback(DataSetType dst, Object[] params) {
                                            // Called when the company checkbox changes: params[1]
                                            // is the checked state and params[0] is used as the
                                            // company id, so checking adds a company favorite and
                                            // unchecking removes it.
                                            if ((Boolean)params[1] == true)
                                                Profile.addToFavorites((Long) params[0], FavoriteType.COMPANY);
                                            else
                                                Profile.removeFromFavorites((Long)params[0], FavoriteType.COMPANY);
                                        }
                                    }, null, null},
                                    new IStringDataMonade[]{new IStringDataMonade() {
                                        @Override
                                        public String apply(String str) {
                                            // Strip the numeric ordering prefix such as "01 -"
                                            return str.replaceAll("(^01 -)|(^02 -)|(^03 -)|(^04 -)|(^05 -)|(^06 -)|" +
                                                    "(^07 -)|(^08 -)|(^09 -)|(^10 -)|(^11 -)|(^12 -)|(^13 -)|" +
                                                    "(^14 -)|(^14 -)|(^15 -)|(^16 -)|(^17 -)|(^18 -)|" +
                                                    "(^1 -)|(^2 -)|(^3 -)|(^4 -)|(^5 -)|(^6 -)|" +
                                                    "(^7 -)|(^8 -)|(^9 -)", "");

                                        }
                                    }, null, null, null,null, null, null}
                            ),
                            new ListUniParams( R.id.catalog_list_category_item2, new String[]{"name", "sepCounter"},
                                    new int[]{R.id.separator_category_name, R.id.separator_category_count},
                                    new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT})
                    }, 0, true,
                    new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/", MainActivityTemplate.imageLoader, new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.EXACTLY).build()
                            , R.drawable.no_logo_placeholder)
            );
        }
        catalog_adapter.setList(listView);

        catalog_filter.setFilterListener(catalog_adapter);

        // The header is added before setAdapter, which older Android versions require.
        listView.addHeaderView(listViewHeader);

        // A re-created view opens on the level the stacks hold.
        setCatalogId(mIdStack.size() > 1 ? mIdStack.peek() : -1);

        listView.setAdapter(catalog_adapter);

        class ItemClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> adapter, View itemView, int pos,
                                    long id) {

                // The header view sits at list position 0, so list positions are one ahead of
                // cursor rows; since initFilter always sets the header, one is always subtracted.
                int cusor_pos = pos - ((listViewHeader == null) ? 0 : 1);
                if (cusor_pos > -1) {
                    catalog_adapter.cursor.moveToPosition(cusor_pos);
                    // Column 2 holds the item id, column 4 the name and column 5 the row type; ids
                    // of 0 or below are ignored.
                    long itemId = catalog_adapter.cursor.getInt(2);

                    String name = catalog_adapter.cursor.getString(4);

                    if (itemId > 0) {

                        int type = catalog_adapter.cursor.getInt(5);

                        // Type 0 is a subcategory: the list reloads with its id, the id and the
                        // stripped name are pushed, and the list scrolls back to the top.
                        if (type == 0) {
                            setCatalogId((int) itemId);
                            mIdStack.push((int)itemId);

                            mNameStack.push(name.replaceAll("(^01 -)|(^02 -)|(^03 -)|(^04 -)|(^05 -)|(^06 -)|" +
                                    "(^07 -)|(^08 -)|(^09 -)|(^10 -)|(^11 -)|(^12 -)|(^13 -)|" +
                                    "(^14 -)|(^14 -)|(^15 -)|(^16 -)|(^17 -)|(^18 -)|" +
                                    "(^1 -)|(^2 -)|(^3 -)|(^4 -)|(^5 -)|(^6 -)|" +
                                    "(^7 -)|(^8 -)|(^9 -)", ""));

                            updateCategoryName();

                            showMapButton(true);

                            listView.setSelection(0);
                        } else if (type == 1) {

                            // Moves the adapter's shared cursor to walk every row; only type-1
                            // rows with an id other than -1 are collected as company ids.
                            catalog_adapter.cursor.moveToFirst();

                            ArrayList<Integer> idList = new ArrayList<Integer>();

                            do {
                                int fav = catalog_adapter.cursor.getInt(5);
                                if (fav == 1) {
                                    int company_id = catalog_adapter.cursor.getInt(2);
                                    if (company_id != -1)
                                        idList.add(company_id);
                                }
                            } while (catalog_adapter.cursor.moveToNext());

                            int[] list = new int[idList.size()];

                            // pos1 is the clicked company's index in the collected array, or stays
                            // -1 if that id is not in it. Example: ids [5, 9, 14] and a tap on 9
                            // give pos1 = 1.
                            int pos1 = -1;
                            for (int i=0; i<idList.size(); i++) {
                                list[i] = idList.get(i);
                                if (list[i] == (int) itemId)
                                    pos1 = i;
                            }

                            StackableFragment frag = new WebviewFragment();

                            Bundle args = new Bundle();
                            args.putInt(WebviewFragment.ARG_POS, pos1);
                            args.putIntArray(WebviewFragment.ARG_POSITIONS, list);
                            // Pages are opened from the html folder of the current map directory,
                            // and the type tells the web view these ids are companies.
                            args.putString(WebviewFragment.ARG_PREFIX, "file:///"+MainActivity.currentMapDir()+"/data/html/");
                            args.putString(WebviewFragment.ARG_TYPE, FavoriteType.COMPANY.toString());

                            frag.setArguments(args);

                            stacker.addFragmentToStack(frag, DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN,
                                    getResources().getText(R.string.companyactivity_header_text).toString());
                        }
                    }
                }
            }
        };


        listView.setOnItemClickListener(new ItemClickListener());
    }

    private void updateCategoryName() {
        // An empty name stack means the root level, so the header text is hidden there.
        if (mNameStack.size() == 0)
            headerText.setVisibility(View.GONE);
        else
        {
            Log.d("MY", "UPDATE CATEGORY NAME: "+headerText);

            headerText.setVisibility(View.VISIBLE);
            headerText.setText(mNameStack.get(mNameStack.size()-1));
        }
    }

    @Override  public void onResume() {
        super.onResume();

    };

    @Override  public void onPause() {

        super.onPause();

        // Saves the first visible row in the adapter that outlives the view, so the scroll
        // position can be restored later.
        if (listView != null)
            catalog_adapter.setVisiblePos(listView.getFirstVisiblePosition());
    };

    @Override
    public void dataRefresh() {
        try {
            // Exceptions are swallowed, so a refresh that fails during a data update leaves the
            // current list in place.
            catalog_filter.refresh();
        }
        catch (Exception e) {
        }
    }



}
