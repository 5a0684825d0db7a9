/*
 * Supplies the three tabs of the start screen: news, expos and an about page. Their titles are
 * read from string resources once, in the constructor. getItem creates a new fragment for each
 * call, and the about page path is built from the locations path and the selected language. When
 * the selected language is not "ru", position 0 falls through to PageFragment.newInstance(1)
 * instead of news.
 */
package com.symetix.main.aquatherm.activities.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.fragments.NewsFragment;
import com.symetix.main.aquatherm.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.data.DataSettings;

public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 3;
    private String[] tabTitles = new String[PAGE_COUNT];
	private Context context;

    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    	this.context = context;
    	
        // Replaces the field's initial array; the title order must match the positions handled in
        // getItem.
        tabTitles = new String[] { context.getResources().getText(R.string.news_tab).toString(),
                                    context.getResources().getText(R.string.expos_tab).toString(),
                                    context.getResources().getText(R.string.about_tab).toString()};

    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
    	Fragment fragment = null;
    	
    	// News is shown only when the selected language is "ru"; for any other language position 0
    	// reaches the final else.
    	if(position == 0 && DataSettings.getSelectedLanguage().equals("ru")) {
    		fragment = new NewsFragment();  
    		
    		Bundle args = new Bundle();
    		args.putString(NewsFragment.ARG_NEWS_UID, "XZOM32INTN");
    		
    		fragment.setArguments(args);
    		
    	} else if (position == 1) {
    		fragment = new PageFragmentExpos();  
    	} else
    	if (position == 2) {
    		fragment = new WebviewFragment();  
    		
    		Bundle args = new Bundle();
    		// The page sits in a folder per language; for "en" the path ends in
    		// company/en/company.html.
    		args.putString(WebviewFragment.ARG_FULL_HREF, "file:///" + DataSettings.getLocationsPath() + "aboutatomexpo/company/" + DataSettings.getSelectedLanguage() + "/company.html");
    		
    		fragment.setArguments(args);
    		
    	} else {
    		// Reached for position 0 when the language is not "ru"; newInstance receives position
    		// + 1, which is 1 here.
    		fragment = PageFragment.newInstance(position + 1);  
    	}
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
