/*
 * Shows one news item inside the fragment stack, doing the same work as NewsDescriptionActivity
 * but reading the item from its arguments bundle instead of an intent. onCreate captures the item.
 * onCreateView registers the fragment with the stacker, inflates the shared layout and fills it
 * through setNews, which renders the HTML body, formats the publication date and time and updates
 * the read-item store. The Activity captured in onCreateView is the context setNews passes to that
 * store, so setNews has to run after it is assigned.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.news.AlreadyReadItem;
import com.symetix.main.aquatherm.activities.news.RssItem;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDescriptionFragment extends StackableFragment 
{
	public static final String ARG_ITEM = "item";
	
	ImageView ivNew;
    WebView wvNewsDesc;
    TextView tvDate;
    TextView tvTime;
    int index = -1;
    
    Context context;
	RssItem currentItem; 
	 
	public NewsDescriptionFragment() {
		super();
	}

	
    // Fragment lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// NewsFragment stores the tapped item under this key; with no arguments or no key,
			// currentItem stays null.
			if (bundle.containsKey(ARG_ITEM)) {
				currentItem = bundle.getParcelable(ARG_ITEM);
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Marks this fragment as the stack's current one before its view is built.
        stacker.meCurrent(this);
        View rootView = inflater.inflate(R.layout.activity_news_description, container, false);
        
        // Analitycs of app usage
        try
        {
            JSONObject properties = new JSONObject();
            properties.put("screen", "News Descr");
            MainActivityTemplate.mixpanel.track("Screen opened", properties);
        } catch (JSONException e) {}
        
        // Selecting context from activity
        this.context = this.getActivity();
        
        // Views are looked up in the freshly inflated root, because the fragment's own view does
        // not exist until onCreateView returns it.
        ivNew = (ImageView) rootView.findViewById(R.id.ivNew);
        wvNewsDesc = (WebView) rootView.findViewById(R.id.wvNewsDesc);
        tvDate = (TextView) rootView.findViewById(R.id.tvDate);
        tvTime = (TextView) rootView.findViewById(R.id.tvTime);
        
        setNews();

        return rootView;
    }

    // Setting news
    private void setNews()
    {
    	// Visible by default; it is hidden below only when the item has already been read.
    	ivNew.setVisibility(View.VISIBLE);
    	wvNewsDesc.loadData(currentItem.getContent(), "text/html; charset=UTF-8", null);
    	
    	// Analitycs of app usage
        try {
        	JSONObject properties = new JSONObject();
        	properties.put ("screen", "NewsDetails");
        	properties.put ("link", currentItem.getLink());
        } catch (JSONException e) {}
        
        // Both labels format the same publication timestamp, using the two formatters shared on
        // RssItem.
        tvDate.setText(RssItem.dateFormat.format(currentItem.getPubDate()));
        tvTime.setText(RssItem.timeFormat.format(currentItem.getPubDate()));

        try {
            // A new item has its title added to the read store and its flag cleared, so later
            // openings of the same object show no badge; the next list load in NewsFragment
            // matches the stored title.
            if (currentItem.isNew()) {
                AlreadyReadItem ari = new AlreadyReadItem (context);
                ari.addNews(currentItem.getTitle());

                currentItem.setNew(false);
            }
            else ivNew.setVisibility(View.GONE);
        } catch (Exception ex) { ex.printStackTrace(); }
    }
}
