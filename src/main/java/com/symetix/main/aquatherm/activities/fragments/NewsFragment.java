/*
 * Lists news items for one location and keeps a stored set of read titles in step with the feed.
 * Each onResume, and each swipe-to-refresh, starts an UpdateTask that downloads the feed in the
 * background, sorts it newest first and marks items whose titles are in the read store as not new.
 * The task also prunes stored titles that are no longer in the feed and then refills rssItems.
 * onPostExecute pushes that list to the adapter and ends the refresh spinner. The stopAsync flag,
 * set by onStop and cleared by onResume, lets a running task skip its remaining steps; a tapped
 * item opens a detail screen on the fragment stack or as a separate activity.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.symetix.main.aquatherm.activities.adapters.NewsListAdapter;
import com.symetix.main.aquatherm.activities.news.AlreadyReadItem;
import com.symetix.main.aquatherm.activities.news.RssItem;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends ModuleFragment   
{
	Context context;
	
	NewsListAdapter news_adapter;
	/**
	 * Default location id, replaced in onCreate when the arguments carry ARG_NEWS_UID.
	 */
	private String newsUID = MainActivity.LocationId();

	ListView rssListView = null;
	private SwipeRefreshLayout refreshLayout = null;
	
	// Content of screen
	ArrayList<RssItem> rssItems = new ArrayList<RssItem>();
	public static String ARG_NEWS_UID = "NEWS_UID";
	
    private static final int PROGRESS_DLG_ID = 1303221221;
    public static RssItem selectedRssItem = null;
    /**
     * Read by the background task between its steps; once true, the network, read-store and
     * list-replacement steps that follow are skipped.
     */
    boolean stopAsync = false;
    ImageView ivBack;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);
        Log.d("FRAGMENT", "NewsFragment create");
        
        Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey(ARG_NEWS_UID)) {
				newsUID = bundle.getString(ARG_NEWS_UID);
			}
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// Without a stacker the list still works; item taps then launch NewsDescriptionActivity
    	// instead.
    	if (stacker != null)
    		stacker.meCurrent(this);
        View rootView = inflater.inflate(R.layout.activity_news, container, false);
        
        // Analitycs of app usage
        try
        {
            JSONObject properties = new JSONObject();
            properties.put("screen", "News");
            MainActivityTemplate.mixpanel.track("Screen opened", properties);
        } catch (JSONException e) {}

        context = getActivity();

        // Creating adapter for List View
        news_adapter = new NewsListAdapter(context, rssItems);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
        
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
        {
            @Override
            public void onRefresh() 
            {
            	// A manual pull starts a new task; the spinner is turned off in that task's
            	// onPostExecute.
            	new UpdateTask().execute("");
            }
        });
        Log.d("MY", "NEWS REFRESHING? " + refreshLayout.isRefreshing());

        // Setting on list view as adapter for News fragment
    	rssListView = (ListView) rootView.findViewById(R.id.rssListView);
    	rssListView.setAdapter(news_adapter);
    	rssListView.setOnItemClickListener(new ItemClickListener());

        ImageView adView = (ImageView) rootView.findViewById(R.id.advertise_img);
        AdsSpinner.setAdView (adView, getActivity());
    	// The ad image is bound to this activity and refreshed, and tapping it activates the
    	// current ad.
    	AdsSpinner.updateAdView();

    	adView.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				AdsSpinner.activateAd();				
			}
		});

    	return rootView;
    }

    // Item click listener for List View
    private class ItemClickListener implements AdapterView.OnItemClickListener 
    {
        // OnItemClick for list view
    	@Override
        public void onItemClick(AdapterView<?> adapter, final View view, final int position, final long id) 
        {
        	Log.d("MY", "STACKER: " + stacker);
        	// Inside a stack, the tapped item travels to a NewsDescriptionFragment through its
        	// arguments and is pushed with the stacker.
        	if (stacker != null) {
        		StackableFragment nextFragment = new NewsDescriptionFragment();

                // Passing argument (selected item) to next fragment
                Bundle args = new Bundle();
                // position indexes the adapter's own elements list, which onPostExecute sets from
                // rssItems.
                args.putParcelable(NewsDescriptionFragment.ARG_ITEM, news_adapter.elements.get(position));

                nextFragment.setArguments(args);
                stacker.addFragmentToStack(nextFragment, DrawerLayoutFragment.ABOUT_SCREEN, getResources().getText(R.string.info_title).toString());
        	}
        	else {
    			Log.d ("MY", "START INTENT");
    			// Outside a stack the same key is used as an intent extra, which is the key
    			// NewsDescriptionActivity checks.
    			Intent i = new Intent(context, NewsDescriptionActivity.class);
    			i.putExtra(NewsDescriptionFragment.ARG_ITEM, news_adapter.elements.get(position));
    			context.startActivity(i);
    		}
        }
    }

    // Resuming inflating of content and loading information
    @Override
    public void onResume() 
    {
        super.onResume();
        stopAsync = false;
        // Every return to the foreground reloads the feed; stopAsync is cleared first so an
        // earlier onStop cannot halt the new task.
        AppUtils.execute(new UpdateTask(), new String[]{""});
    }
    
    // Stopping async
    @Override
    public void onStop () 
    {
    	super.onStop();
    	stopAsync = true;
    }

    // Update async task to get data from server
    class UpdateTask extends AsyncTask<String, Void, String> 
    {
    	@Override
    	protected void onPreExecute() 
    	{
    		Log.d("ASYNCTASK", "News UpdateTask start");
    	}
    	
    	@Override
    	protected String doInBackground(String... params) 
    	{
    		// Triggers onProgressUpdate on the UI thread, which does nothing beyond the default.
    		publishProgress();
    		
    		ArrayList<RssItem> newItems = null;
    		
    		// The feed address combines the location id with the currently selected language.
    		if(!stopAsync)
    			newItems = RssItem.getRssItems("http://feeds.example/location/" + newsUID + "/feeds/news/rss?language=" + DataSettings.getSelectedLanguage());
    		
    		// Bubble sort by publication date, newest first; equal dates are not swapped. Example
    		// with dates 2,5,3: with i=2, j=0 swaps to 5,2,3 and j=1 swaps to 5,3,2; with i=1,
    		// nothing moves.
    		if(newItems!=null && !stopAsync) {	
    			// Sorting: from most actual to least
    			for (int i=newItems.size()-1; i>0; i--)
    			{
    				for (int j=0; j<i; j++)
    				{
    					if (newItems.get(j).getPubDate().before(newItems.get(j+1).getPubDate()))
    					{
    						RssItem temp = newItems.get(j);
    						newItems.set(j, newItems.get(j+1));
    						newItems.set(j+1, temp);
    					}
    				}
    			}
    		}

    		// Any failure while reading or pruning the read store is logged, and the task goes on
    		// to refill the list.
    		try {
    			JSONArray arr=null;
    			AlreadyReadItem ari=null;
    			if(!stopAsync) 
    			{
	    			// The read store is opened with the activity context captured in onCreateView.
	    			ari = new AlreadyReadItem(context);
	    			arr = ari.getNews();
    			}
	    		if (!stopAsync && (arr!=null) && ari!=null) 
	    		{
	    			// From the end, so a deletion shifts none of the entries still to be checked.
	    			for (int i = arr.length() - 1; i >= 0; i--) 
	    			{
	    				// flag if item was not found among currently loaded
	    				boolean noitem = true;
	    				for (int j = 0; j < newItems.size(); j++) 
	    				{
	    					// Titles are compared ignoring case. The first matching feed item is
	    					// marked not new and the scan stops; items with no stored match keep
	    					// the flag they were loaded with.
	    					if (arr.getJSONObject(i).getString("title").equalsIgnoreCase(newItems.get(j).getTitle()))
	    					{
	    						noitem = false;
	    						newItems.get(j).setNew(noitem); // if found in alreadyread list it is not new
	    						break;
	    					}
	    				}
	    					
	    				// Stored titles missing from the current feed are deleted, so the store
	    				// drops entries that have left the feed.
	    				if (noitem) {
	    					// removing alreadyread items which not found in the list of currently loaded
	    					ari.delNews(i);
	    					
	    				}
	    			}
	    		}
				
			} catch (Exception e) { e.printStackTrace(); }
    		
    		if (!stopAsync && newItems != null)
    			
    		{	
    			// The list is cleared and refilled in place, so the instance handed to the adapter
    			// and to setElements stays the same object.
    			rssItems.clear();
	    		rssItems.addAll(newItems);
    		}
    		
    		// The single parameter is passed through unchanged; both callers supply an empty
    		// string.
    		return params[0];
    	}
    	
    	@Override
    	protected void onProgressUpdate(Void... values) 
    	{
    		super.onProgressUpdate(values);
    	}
    	
    	@Override
    	protected void onPostExecute(String result) 
    	{
    		Log.d("ASYNCTASK", "News UpdateTask stop");
    		 
    		// When rssItems is empty the adapter is left as it is. After a failed or stopped load,
    		// rssItems keeps its earlier contents, and those are pushed again.
    		if (rssItems.size()!=0)
    		{	
    			news_adapter.setElements(rssItems);
    			news_adapter.notifyDataSetChanged();
    		}
    		
    		Log.d("NEWS", "NEWS REFRESHED");
    		// The spinner is stopped after every run, whether or not new items arrived.
    		if (refreshLayout!=null)
    			refreshLayout.setRefreshing(false);
    		
    		super.onPostExecute(result);
    	}
    }
}
