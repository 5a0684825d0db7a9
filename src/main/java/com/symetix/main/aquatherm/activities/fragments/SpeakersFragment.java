/*
 * Lists speakers from Profile.myDbHelper through a SpeakersFilter. Its query comes from
 * CabinetSpeakersQueryGenerator(false), so favourites do not narrow the list, and the module's
 * filters become the "sp_id" entry. The ListUniAdapter binds the joined columns to the row views,
 * writes checkbox changes back to Profile's favourites and loads icons from the expo's data/icons
 * folder. A tap passes every row's id and the tapped position to a WebviewFragment. The same view
 * also hosts the ad image.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.CabinetSpeakersQueryGenerator;
import com.symetix.main.aquatherm.activities.filters.SpeakersFilter;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The speakers module: every speaker, or those whose ids the module's filters give, with the
 * favourite checkbox and the note mark. A tap opens the speaker's page.
 */
public class SpeakersFragment extends ModuleFragment {
    private ListUniAdapter speakers_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);
        View rootView = inflater.inflate(R.layout.activity_speakers, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.list);

        List<Object> ids = new ArrayList<>();
        // Each module filter value becomes a Long for the IN list. With no filters the entry is
        // empty, no clause is added, and every speaker is listed.
        for (long f : filters)
            ids.add(Long.valueOf(f));
        List<Pair<String, List<Object>>> sp_filters = new ArrayList<>();
        sp_filters.add(new Pair<String, List<Object>>("sp_id", ids));
        SpeakersFilter speakers_filter = new SpeakersFilter(sp_filters);
        // false lists all speakers, not only favourites.
        speakers_filter.setQueryGenerator(new CabinetSpeakersQueryGenerator(false));
        speakers_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        speakers_adapter = new ListUniAdapter();
        // "icon" is bound twice: once as the image, and once to show or hide its wrapper. "added"
        // and "note" are the 0/1 join flags, shown as the checkbox state and the note mark.
        speakers_adapter.init("_sep", 0, "", "", getActivity(), R.layout.speaker_list_category_item, new ListUniParams[]{
                new ListUniParams(R.id.speaker_list_category_item1,
                        new String[]{"name", "regaliums", "icon", "icon", "added", "note"},
                        new int[]{R.id.speaker_name, R.id.speaker_regaliums, R.id.speaker_icon, R.id.speaker_icon_wrapper,
                                R.id.list_item_speaker_checkbox, R.id.list_item_speaker_note},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.STRING_TO_IMAGEVIEW_OR_GONE, DataSetType.BOOL_TO_VISIBILITY,
                                DataSetType.BOOL_TO_CHECKBOX_STATE, DataSetType.BOOL_TO_VISIBILITY},
                        new ISetterCallback[]{null, null, null, null, new ISetterCallback() {
                            @Override
                            public void callback(DataSetType type, Object[] params) {
                                // params[0] is cast to the speaker id (Long) and params[1] to the
                                // new checked state (Boolean). Checking adds a favourite and
                                // unchecking removes it; any other type throws ClassCastException.
                                if ((Boolean) params[1])
                                    Profile.addToFavorites((Long) params[0], FavoriteType.SPEAKER);
                                else
                                    Profile.removeFromFavorites((Long) params[0], FavoriteType.SPEAKER);
                            }
                        }, null},
                        new IStringDataMonade[]{null, null, null, null, null, null}),
                new ListUniParams(R.id.speaker_list_category_item2, new String[]{}, new int[]{}, new DataSetType[]{})
        }, 0, true, new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/", MainActivityTemplate.imageLoader,
                new DisplayImageOptions.Builder().build(), -1));
        speakers_filter.setFilterListener(speakers_adapter);
        listView.setAdapter(speakers_adapter);
        try {
            // A failed refresh is only logged, and the view is still returned.
            speakers_filter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes every row's id in list order, so the page can step through the whole list;
                // the tapped position indexes this array directly. The cast to int truncates ids
                // beyond int range.
                int[] list = new int[speakers_adapter.getCount()];
                for (int i = 0; i < list.length; i++)
                    list[i] = (int) speakers_adapter.getItemId(i);
                WebviewFragment frag = new WebviewFragment();
                Bundle args = new Bundle();
                args.putInt(WebviewFragment.ARG_POS, position);
                args.putIntArray(WebviewFragment.ARG_POSITIONS, list);
                // Speaker pages use the "sp" prefix in the expo's html folder.
                args.putString(WebviewFragment.ARG_PREFIX, "file://" + MainActivity.currentMapDir() + "/data/html/sp");
                args.putString(WebviewFragment.ARG_TYPE, FavoriteType.SPEAKER.toString());
                frag.setArguments(args);
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.SPEAKER_INFO_SCREEN,
                        getResources().getText(R.string.speakeractivity_header_text).toString());
            }
        });

        ImageView adView = (ImageView) rootView.findViewById(R.id.advertise_img);
        // The ad view is registered and updated before the click handler is set; a tap calls
        // AdsSpinner.activateAd.
        AdsSpinner.setAdView(adView, getActivity());
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });
        return rootView;
    }
}
