/*
 * Shows one news item full screen when there is no fragment stack to push onto. onCreate reads the
 * parcelable item from the launching intent, inflates the layout, logs a screen-open event and
 * then calls setNews. setNews renders the item's HTML body and its publication date and time. It
 * then checks the read-item store, so the new badge is shown only while the item is still flagged
 * new.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.news.AlreadyReadItem;
import com.symetix.main.aquatherm.activities.news.RssItem;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDescriptionActivity extends Activity {

	public static final String ARG_ITEM = "item";
	
	ImageView ivNew;
    WebView wvNewsDesc;
    TextView tvDate;
    TextView tvTime;
    int index = -1;
    
	RssItem currentItem; 
	
    // Activity lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Getting selected item from intent
        Intent intent = getIntent();
		// The key matches the one NewsFragment uses for the intent extra when it starts this
		// activity; without the extra, currentItem stays null.
		if (intent.hasExtra(ARG_ITEM)) {
			currentItem = (RssItem) intent.getParcelableExtra(ARG_ITEM);
		}
		
		setContentView(R.layout.activity_news_description);
		
		// Analitycs of app usage
        try
        {
            JSONObject properties = new JSONObject();
            properties.put("screen", "News Descr");
            MainActivityTemplate.mixpanel.track("Screen opened", properties);
        } catch (JSONException e) {}
		
		ivNew = (ImageView) findViewById(R.id.ivNew);
        wvNewsDesc = (WebView) findViewById(R.id.wvNewsDesc);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTime = (TextView) findViewById(R.id.tvTime);
        
        setNews();
	}

    // Setting news
    private void setNews()
    {
        // The badge is made visible first and is hidden below only when the item is no longer
        // flagged new.
        ivNew.setVisibility(View.VISIBLE);
        // The body is rendered from the item's HTML string held in memory, not fetched from its
        // link.
        wvNewsDesc.loadData(currentItem.getContent(), "text/html; charset=UTF-8", null);

        // Analitycs of app usage
        try
        {
            JSONObject properties = new JSONObject();
            properties.put("screen", "NewsDetails");
            properties.put("link", currentItem.getLink());
            MainActivityTemplate.mixpanel.track("Screen opened", properties);
        } catch (JSONException e) { }

        // Date and time both come from the same publication timestamp, split by the two shared
        // formatters on RssItem.
        tvDate.setText(RssItem.dateFormat.format(currentItem.getPubDate()));
        tvTime.setText(RssItem.timeFormat.format(currentItem.getPubDate()));

        try
        {
            // A new item has its title recorded in the read store and its in-memory flag cleared,
            // so the badge shows on this opening only; NewsFragment later matches stored titles
            // against the feed.
            if (currentItem.isNew())
            {
                AlreadyReadItem ari = new AlreadyReadItem(this);
                ari.addNews(currentItem.getTitle());

                currentItem.setNew(false);
            }
            else ivNew.setVisibility(View.GONE);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
}
