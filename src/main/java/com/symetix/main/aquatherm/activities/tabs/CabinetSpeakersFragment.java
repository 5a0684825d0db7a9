/*
 * Lists speakers in a tab of the favourites screen, loaded from the local database, and opens a
 * speaker's page on tap. onCreateView inflates the layout and stores the ListView. initFilter then
 * connects a SpeakersFilter to a query generator and the profile's database helper. It binds the
 * filter to a ListUniAdapter that feeds the ListView and runs the first refresh. The filter pushes
 * its results to the adapter as its listener, and the click handler reads row ids straight from
 * the adapter's cursor. Unchecking a row's checkbox removes that speaker from the profile's
 * favourites.
 */
package com.symetix.main.aquatherm.activities.tabs;

import android.os.Bundle;
import android.util.Log;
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
import com.symetix.main.aquatherm.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.aquatherm.activities.fragments.FavoritesFragment;
import com.symetix.main.aquatherm.activities.fragments.StackableFragment;
import com.symetix.main.aquatherm.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CabinetSpeakersFragment extends StackableFragment {
	
	/**
	 * Stays null when its constructor throws in initFilter; the rest of that method is then
	 * skipped.
	 */
	private SpeakersFilter speakers_filter;
	/**
	 * Its cursor holds the current rows, and the click handler reads ids from column 0 of it.
	 */
	private ListUniAdapter speakers_adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_speakers, container,
				false);

		listView = (ListView) rootView.findViewById(R.id.list);

		// listView must already be assigned, because initFilter sets the adapter and click
		// listener on it.
		initFilter();
		
		ImageView adView = (ImageView)rootView.findViewById(R.id.advertise_img);
		// The ad image is registered with the activity before it is updated; a tap is handed to
		// AdsSpinner.activateAd.
		AdsSpinner.setAdView(adView, this.getActivity());
		AdsSpinner.updateAdView();
		adView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AdsSpinner.activateAd();
			}
		});
		
		return rootView;
	}

	private void initFilter() {

		Log.d("SPEAKER", "INIT SPEAKER FILTERS: " + listView);
		
		List<Pair<String, List<Object>>> sp_filters = new ArrayList<Pair<String, List<Object>>>();

		// A constructor failure is only logged. speakers_filter then stays null, and the list gets
		// no adapter or click listener.
		try {
			
			speakers_filter = new SpeakersFilter(sp_filters);
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (speakers_filter != null) {			
			
			speakers_filter
					.setQueryGenerator(new CabinetSpeakersQueryGenerator());
			// Queries go to the local database through the profile's shared helper.
			speakers_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);
			
			speakers_adapter = new ListUniAdapter();
			// Each column name lines up by index with a view id, a DataSetType and an optional
			// setter callback. "icon" appears twice: once it loads the image, once it sets the
			// wrapper's visibility. "added" drives the checkbox and "note" the note's visibility.
			// The second ListUniParams binds nothing for the item2 layout. Icons resolve under the
			// current map's data/icons folder.
			speakers_adapter
					.init("_sep", 0, "", "", getActivity(),
							R.layout.speaker_list_category_item,
							new ListUniParams[] {
									new ListUniParams(
											R.id.speaker_list_category_item1,
											new String[] { "name", "regaliums", "icon", "icon" , "added" , "note"},
											new int[] { R.id.speaker_name,
													R.id.speaker_regaliums,
													R.id.speaker_icon,
													R.id.speaker_icon_wrapper,
													R.id.list_item_speaker_checkbox,
													R.id.list_item_speaker_note},
											new DataSetType[] {
													DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
													DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
													DataSetType.STRING_TO_IMAGEVIEW_OR_GONE,
													DataSetType.BOOL_TO_VISIBILITY,
													DataSetType.BOOL_TO_CHECKBOX_STATE,
													DataSetType.BOOL_TO_VISIBILITY },
											new ISetterCallback[]{null,null,null,null,new ISetterCallback(){

												@Override
												public void callback(
														DataSetType type,
														Object[] params) {
													// This callback belongs to the checkbox column.
													// params[0] is the row's id and params[1] the new
													// checked state. Unchecking removes that speaker
													// from favourites; checking adds nothing here.
													if (!(Boolean)params[1]) {
														Profile.removeFromFavorites((Long)params[0], FavoriteType.SPEAKER);
													}
												}}
											,null}												
											),
									new ListUniParams(
											R.id.speaker_list_category_item2,
											new String[] {}, new int[] {},
											new DataSetType[] {}) },
							0,
							true,
							new UniImageDisplayer(
									MainActivity.currentMapDir()
											+ "/data/icons/",
									MainActivityTemplate.imageLoader,
									new DisplayImageOptions.Builder()
											.imageScaleType(
													ImageScaleType.EXACTLY)
											.build(), -1));			
			
			// The filter delivers its results to the adapter, so the listener has to be set before
			// refresh runs.
			speakers_filter.setFilterListener(speakers_adapter);
			listView.setAdapter(speakers_adapter);

			listView.setOnItemClickListener(new ItemClickListener());			

			try {
				Log.d("SPEAKER", "APPLY SPEAKER FILTERS");
				// Runs the first load; each checked exception is only logged.
				speakers_filter.refresh();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Opens a WebviewFragment for the tapped row and passes the ids of every row, so the viewer
	 * can step between them.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {			 
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Copies column 0 of every cursor row, in cursor order, into an int array. For rows
			// with ids 7, 12 and 30 and a tap on position 1, ARG_POS is 1 and ARG_POSITIONS is {7,
			// 12, 30}. List positions are taken to match cursor rows.
			int[] list = new int[speakers_adapter.cursor.getCount()];
			
			int i = 0;
			if (speakers_adapter.cursor.moveToFirst()) {
				do {
					list[i] = speakers_adapter.cursor.getInt(0);
					i++;					
				} while (speakers_adapter.cursor.moveToNext());
			}
			
			long speaker_id = list[position];
			
			StackableFragment frag = new WebviewFragment();
			Bundle args = new Bundle();
			args.putInt(WebviewFragment.ARG_POS, position);
			args.putIntArray(WebviewFragment.ARG_POSITIONS, list);
			// Page URLs are built under the current map's data/html folder with the "sp" prefix.
			args.putString(WebviewFragment.ARG_PREFIX,
					"file:///" + MainActivity.currentMapDir()
							+ "/data/html/sp");
			args.putString(WebviewFragment.ARG_TYPE, FavoriteType.SPEAKER.toString()); 
			// The parent is cast to FavoritesFragment, so it must be one or the cast throws
			// ClassCastException. The viewer is pushed onto its stack under the speaker info
			// screen id.
			frag.setArguments(args);

			((FavoritesFragment) getParentFragment()).addFragmentToStack(frag,
					DrawerLayoutFragment.SPEAKER_INFO_SCREEN,
					getResources().getText(R.string.speakeractivity_header_text)
							.toString());
		}
	}
}
