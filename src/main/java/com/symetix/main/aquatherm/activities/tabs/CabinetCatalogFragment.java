/*
 * Lists the companies in comp_fav from Profile.myDbHelper, sorted by name without regard to case.
 * The custom filter's fixed query gives each row an added flag of 1 and a note flag, and the
 * adapter maps these columns to the row's views. Unchecking a row removes that company from
 * favourites and reruns the query, so the row disappears. Tapping a row passes every listed id and
 * the tapped position to a paging WebviewFragment. That fragment is pushed on the parent's stack,
 * so this fragment must be nested in a FavoritesFragment.
 */
package com.symetix.main.aquatherm.activities.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symetix.main.MainActivityTemplate;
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
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * The favourite companies tab: unchecking one removes it, a tap opens its page.
 */
public class CabinetCatalogFragment extends StackableFragment {
    /**
     * Kept as a field so the click listener can read every row's id.
     */
    private ListUniAdapter catalog_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_catalog, container, false);
        rootView.findViewById(R.id.advertise_img).setVisibility(View.GONE);
        ListView listView = (ListView) rootView.findViewById(R.id.list);

        // Final so the checkbox callback can rerun the query after a removal.
        final CabinetCustomFilter catalog_filter = new CabinetCustomFilter();
        catalog_filter.setQueryGenerator(new IUniFilterQueryGenerator() {
            @Override
            public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) {
                // The query ignores the filter values, start and limit, so the whole list loads at
                // once. GROUP BY turns a company with several notes into one row, and note is 1
                // when at least one comp_notes row joined. The constant _sep of -1 is the column
                // named first in the adapter's init.
                return new Pair<>("SELECT companies.comp_id as id, -1 as _sep, companies.name as name, companies.icon as icon, " +
                        "1 as is_comp, 1 as added, companies.bolded as bolded, " +
                        "case when comp_notes.comp_id IS NULL then 0 else 1 end as note FROM companies " +
                        "INNER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id " +
                        "LEFT OUTER JOIN comp_notes ON companies.comp_id = comp_notes.comp_id " +
                        "GROUP BY companies.comp_id ORDER BY companies.name COLLATE NOCASE", req_type);
            }

            @Override
            public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
                return null;
            }
        });
        // Runs the generated query against Profile.myDbHelper.
        catalog_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        catalog_adapter = new ListUniAdapter();
        // Columns, view ids and data types are paired by index. icon feeds both the image and the
        // wrapper's visibility, is_comp sets the checkbox's visibility, and added sets its checked
        // state. bolded applies to the name, and note sets the note mark's visibility. The
        // callback sits at the index of added, so it fires for the checkbox state. Icons come from
        // the current pack's data/icons/ folder.
        catalog_adapter.init("_sep", 0, "", "", getActivity(), R.layout.catalog_list_category_item, new ListUniParams[]{
                new ListUniParams(R.id.catalog_list_category_item1, new String[]{"name", "icon", "icon", "is_comp", "added", "bolded", "note"},
                        new int[]{R.id.category_name, R.id.company_icon, R.id.company_icon_wrapper, R.id.list_item_category_checkbox,
                                R.id.list_item_category_checkbox, R.id.category_name, R.id.list_item_catalog_note},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_IMAGEVIEW_OR_GONE,
                                DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_CHECKBOX_STATE,
                                DataSetType.BOOL_TO_BOLDED, DataSetType.BOOL_TO_VISIBILITY},
                        new ISetterCallback[]{null, null, null, null, new ISetterCallback() {
                            @Override
                            public void callback(DataSetType dst, Object[] params) {
                                // params[0] is used as the company id and params[1] as the new
                                // checked state; only unchecking acts.
                                if (!(Boolean) params[1]) {
                                    Profile.removeFromFavorites((Long) params[0], FavoriteType.COMPANY);
                                    try {
                                        // The removed company no longer joins comp_fav, so the
                                        // rerun query drops its row.
                                        catalog_filter.refresh();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, null, null},
                        new IStringDataMonade[]{null, null, null, null, null, null, null}),
                new ListUniParams(R.id.catalog_list_category_item2, new String[]{}, new int[]{}, new DataSetType[]{})
        }, 0, true, new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/", MainActivityTemplate.imageLoader,
                new DisplayImageOptions.Builder().build(), R.drawable.no_logo_placeholder));
        // The listener is attached before the first refresh so the initial rows reach the adapter.
        catalog_filter.setFilterListener(catalog_adapter);
        listView.setAdapter(catalog_adapter);
        try {
            catalog_filter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collects the ids in list order. For example, rows with ids 7, 3 and 12 and a tap
                // on the second give positions {7, 3, 12} and pos 1, and the pager first shows
                // 3.html.
                int[] list = new int[catalog_adapter.getCount()];
                for (int i = 0; i < list.length; i++)
                    list[i] = (int) catalog_adapter.getItemId(i);
                StackableFragment frag = new WebviewFragment();
                Bundle args = new Bundle();
                args.putInt(WebviewFragment.ARG_POS, position);
                args.putIntArray(WebviewFragment.ARG_POSITIONS, list);
                // WebviewFragment builds each page as this prefix plus the id plus ".html".
                args.putString(WebviewFragment.ARG_PREFIX, "file://" + MainActivity.currentMapDir() + "/data/html/");
                // The type is passed by enum name; WebviewFragment reads it back with valueOf.
                args.putString(WebviewFragment.ARG_TYPE, FavoriteType.COMPANY.toString());
                frag.setArguments(args);
                ((FavoritesFragment) getParentFragment()).addFragmentToStack(frag, DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN,
                        getResources().getText(R.string.companyactivity_header_text).toString());
            }
        });
        return rootView;
    }
}
