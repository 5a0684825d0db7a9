/*
 * Builds the favourites tab pager from the app's module list, giving one tab each to catalog,
 * speakers and schedule. The constructor scans MainActivity.modules() once and sizes the title and
 * id arrays. It fills them in the fixed order catalog, speakers, schedule, whatever the module
 * order. getItem and getPageTitle then map a pager position to its stored id. With a null or empty
 * module list the pager has no tabs.
 */
package com.symetix.main.aquatherm.activities.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.symetix.main.AppModuleSettigns;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;

import java.util.List;

public class FavoritesFragmentPagerAdapter extends FragmentPagerAdapter {
	private String[] tabTitles;
	/**
	 * Holds CATALOG, SCHEDULE or SPEAKERS for each position, parallel to tabTitles.
	 */
	private int[] tabIds;
	private Context context;
	private static final String TAG = "FragmentPagerAdapter";
		
	private static final int CATALOG = 0;	
	private static final int SCHEDULE = 1;
	private static final int SPEAKERS = 2;

	public FavoritesFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);

		this.context = context;

		boolean hasCatalog = false;
		boolean hasSchedule = false;
		boolean hasSpeakers = false;

		List<AppModuleSettigns> modules = MainActivity.modules();

		// Counted once per matching module; modules of any other type add no tab.
		int tabsCount = 0;

		if (modules != null) {
			for (AppModuleSettigns module : modules) {
				String moduleType = module.type;
				if (moduleType.equals("catalog")) {
					tabsCount++;
					hasCatalog = true;
				} else if (moduleType.equals("schedule")) {
					tabsCount++;
					hasSchedule = true;
				} else if (moduleType.equals("speakers")) {
					tabsCount++;
					hasSpeakers = true;
				}
			}
		}

		tabTitles = new String[tabsCount];
		tabIds = new int[tabsCount];

		// Example: modules in the order schedule, catalog give tabIds {CATALOG, SCHEDULE}, so
		// catalog is position 0 even though it came second.
		int ti = 0;
		if (hasCatalog) {
			tabIds[ti] = CATALOG;
			tabTitles[ti] = context.getResources().getText(R.string.cabinet_task).toString();
			ti++;
		}
		if (hasSpeakers) {
			tabIds[ti] = SPEAKERS;
			tabTitles[ti] = context.getResources().getText(R.string.cabinet_speakers).toString();
			ti++;
		}
		if (hasSchedule) {
			tabIds[ti] = SCHEDULE;
			tabTitles[ti] = context.getResources().getText(R.string.cabinet_shedule).toString();
		}
	}

	@Override
	public int getCount() {
		return tabTitles.length;
	}

	@Override
	public Fragment getItem(int position) {
		Log.d(TAG, "getItem: " + position + " " + tabIds[position]);
		// Creates a new fragment on each call from the id at this position; an id other than the
		// three constants yields null.
		return (tabIds[position] == CATALOG) ? new CabinetCatalogFragment() : (tabIds[position] == SCHEDULE) ? new CabinetScheduleFragment()
				: (tabIds[position] == SPEAKERS) ? new CabinetSpeakersFragment() : null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Drawable image = null;

		if (tabIds[position] == CATALOG) {
			image = context.getResources().getDrawable(R.drawable.ic_task);
		} else if (tabIds[position] == SCHEDULE) {
			image = context.getResources().getDrawable(R.drawable.ic_shedule);
		}

		if (image != null) {
			image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
			Log.d("CABINET TABS", tabTitles[position] + " " + image.getIntrinsicWidth() + " x " + image.getIntrinsicHeight());
		}

		SpannableString sb = new SpannableString("   " + tabTitles[position]);
		if (image != null) {
			ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
			sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return tabTitles[position];
	}

}
