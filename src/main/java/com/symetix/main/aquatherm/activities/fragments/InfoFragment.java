/*
 * Builds the info screen: it inflates the layout, records a screen-open analytics event, and wires
 * an about link and an ad image. It then fills the background and header images and a list of
 * top-level info categories from the profile database. onCreateView must set mainView before
 * dataRefresh runs, because every lookup in dataRefresh goes through it. dataRefresh first strips
 * the category rows it added earlier, so it can run again on the same view without duplicating
 * them.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.DataUpdateListener;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.neoprofilelib.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends ModuleFragment implements DataUpdateListener {


    private static final String TAG = "InfoFragment";
    /**
     * Holds the inflated root so dataRefresh can find its views; it stays null until onCreateView
     * has run.
     */
    private View mainView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // stacker is null-checked only here; the click handlers below use it without a check, so
        // they assume it was set.
        if(stacker != null) {
            stacker.meCurrent(this);
        }

        mainView = inflater.inflate(R.layout.fragment_info, container, false);

        // Tracking errors are swallowed so analytics can never stop the view from being built.
        try {
            JSONObject props = new JSONObject();
            props.put("screen", "Info");
            MainActivityTemplate.mixpanel.track("Screen opened", props);
        } catch(JSONException err) {
        }

        // Must come after the inflate above, since dataRefresh reads views from mainView.
        dataRefresh();

        View about = mainView.findViewById(R.id.about_forum_expo);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewFragment frag = new WebviewFragment();
                Bundle args = new Bundle();
                args.putString(ModuleFragment.ARG_HREF, "about.html");
                frag.setArguments(args);
                // Opens the bundled about page in a web view, stacked under the news screen id
                // with the info title.
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.NEWS_SCREEN, getResources().getText(R.string.info_title).toString());
            }
        });

        ImageView adView = (ImageView) mainView.findViewById(R.id.advertise_img);
        // Binds the shared ad spinner to this image; a tap on it activates whichever ad is
        // current.
        AdsSpinner.setAdView(adView, getActivity());
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });

        MainActivity.setDataUpdateListener(this);

        return mainView;
    }

    public void dataRefresh () {
        // Needs getActivity() to be non-null, so this only works while the fragment is attached.
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String bg = MainActivity.getBackgroundF();
        if(bg != null) {
            ImageView v = (ImageView) mainView.findViewById(R.id.info_bg);
            // decodeFile yields null for a missing or unreadable file, in which case the layout's
            // default image stays.
            Bitmap bitmap = BitmapFactory.decodeFile(bg, new BitmapFactory.Options());
            if(bitmap != null) {
                v.setImageBitmap(bitmap);
            }
        }

        String info_header = MainActivity.getIconsF().get("info_header");
        if(info_header != null) {
            ImageView v = (ImageView)  mainView.findViewById(R.id.info_header);
            Bitmap bitmap= BitmapFactory.decodeFile(info_header, new BitmapFactory.Options());
            if(bitmap != null) {
                v.setImageBitmap(bitmap);
            }
        }

        LinearLayout ll = (LinearLayout) mainView.findViewById(R.id.wvMain);
        // Columns are read by index below (0 count, 1 link, 2 name, 3 cat_id), so the SELECT order
        // must match; only rows with parent = 0 are listed, in their sort order.
        SQLiteCursor c =  Profile.myDbHelper.select("SELECT count, link, name, cat_id FROM info_categories WHERE parent = 0 ORDER BY sort");


        // If moveToFirst fails there are no categories, so the divider above the list is hidden
        // and the loop below adds nothing.
        boolean moved = c.moveToFirst();

        if(!moved) {
            mainView.findViewById(R.id.top_divider).setVisibility(View.GONE);
        } else {
            mainView.findViewById(R.id.top_divider).setVisibility(View.VISIBLE);
        }

        // drop previously added category rows (they carry no id)
        for(int ch = 0; ch < ll.getChildCount(); ch++) {
            // After a removal the later children shift down by one, so ch-- makes the next pass
            // look at the same index again. For example, with [header, rowA, rowB], removing rowA
            // at index 1 moves rowB into index 1, which is then checked instead of skipped.
            final View child = ll.getChildAt(ch);
            if(child.getId() < 0) {
                ll.removeView(child);
                ch--;
            }
        }

        while (moved) {
            // Inflated without a parent; the row is attached only by addView at the end of the
            // loop.
            final View add_v = inflater.inflate(R.layout.list_item_info, null, false);
            // Values are copied into finals so each row's click listener keeps its own category
            // data after the cursor moves on and is closed.
            final int count = c.getInt(0);
            final String link = c.getString(1);
            final String name = c.getString(2);
            final long id = c.getLong(3);

            View btn = add_v.findViewById(R.id.empty_about_line_click);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("count: ", count + " " + link);
                    // Only leaf categories (count 0) that have a link open a page; a tap on any
                    // other row does nothing.
                    if (count == 0 && !link.isEmpty()) {
                        WebviewFragment frag = new WebviewFragment();
                        Bundle args = new Bundle();
                        args.putString(ModuleFragment.ARG_HREF, link);
                        frag.setArguments(args);
                        stacker.addFragmentToStack(frag, DrawerLayoutFragment.HTML_SCREEN, getResources().getText(R.string.info_title).toString());
                    }
                }
            });

            TextView tv = (TextView)add_v.findViewById(R.id.category_name);
            tv.setText(name);

            ll.addView(add_v);
            moved = c.moveToNext();
        }
        // Safe to close here because the listeners hold copied values and never touch the cursor.
        c.close();
    }
}
