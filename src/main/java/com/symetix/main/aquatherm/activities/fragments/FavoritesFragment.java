/*
 * Shows the user's favorites as tabs over a ViewPager, whose pages come from
 * FavoritesFragmentPagerAdapter. On creating its view it reports itself to its stacker, logs a
 * screen-open event to Mixpanel and builds the pager through dataRefresh. A stacker must be set
 * before onCreateView. While it is visible, the action bar's elevation is set to zero, and the
 * saved value is put back on pause.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.DataUpdateListener;
import com.symetix.main.aquatherm.activities.tabs.FavoritesFragmentPagerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends ModuleFragment implements DataUpdateListener {
	
	private static final String TAG = "FavoritesFragment";
	
	private View mainView;
	private float abElevetion = 0.f;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		stacker.meCurrent(this);

		mainView =  inflater.inflate(R.layout.favorites_fragment, container, false);

		try {
            JSONObject props = new JSONObject();
            props.put("screen", "Favorites");
            MainActivityTemplate.mixpanel.track("Screen opened", props);
		}
		catch ( JSONException e ) { }

		dataRefresh();

		return mainView;
	}

	/**
	 * Forwards pushes from the tab pages to the drawer's stacker.
	 */
	public void addFragmentToStack(StackableFragment fragment, String fragmentTag,
			String navTitle) {
		stacker.addFragmentToStack(fragment, fragmentTag, navTitle);
	}
	
    @Override
    public void onResume() {
    	super.onResume();

    	Log.d("CABINET FRAGMENT", "ON RESUME CABINET");

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if ( ab != null ) {
            // The elevation is saved before it is flattened, so onPause can restore it. This
            // depends on resume and pause coming in pairs.
            abElevetion = ab.getElevation();
            ab.setElevation(0);
        }
    }
	
    @Override
    public void onPause() {
    	super.onPause();

    	Log.d("CABINET FRAGMENT", "ON PAUSE CABINET");
    	
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if ( ab != null )
            ab.setElevation(abElevetion);
    }

	@Override
	public void dataRefresh() {
        ViewPager viewPager = (ViewPager) mainView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new FavoritesFragmentPagerAdapter(getChildFragmentManager(), getActivity()));
        TabLayout tabLayout = (TabLayout) mainView.findViewById(R.id.cabinet_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // select the tab just before the middle
        TabLayout.Tab tab = tabLayout.getTabAt((tabLayout.getTabCount()/2)-1);
        tab.select();
        Fragment page = getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
        Log.d(TAG, "FAVORITES DATA WAS REFRESHED: " + page);
    }

}
