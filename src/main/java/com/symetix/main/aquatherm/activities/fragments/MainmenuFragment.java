/*
 * Builds the main menu screen: it applies a custom background and icons from files named by
 * MainActivity, and makes each menu label open its screen fragment through stacker. It also binds
 * the shared ad image. setIcon draws a decoded bitmap above a label's text and leaves the layout's
 * default when there is no file or decoding fails. Each tap creates a new fragment instance and
 * passes it to stacker with its screen id and title.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.aquatherm.R;
import com.symetix.main.aquatherm.activities.MainActivity;

import java.util.Map;

public class MainmenuFragment extends ModuleFragment {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Places the icon on top of the text view; setBounds is required because setCompoundDrawables
     * uses the drawable's own bounds, and without them the icon would have no size and would not
     * show.
     */
    private void setIcon(View view, int res_id, String icF) {
        if(icF != null) {
            TextView v = (TextView)  view.findViewById(res_id);
            Bitmap bm = BitmapFactory.decodeFile(icF, new BitmapFactory.Options());
            if(bm != null) {
                Drawable d = new BitmapDrawable(bm);
                d.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                v.setCompoundDrawables(null, d, null, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Mainmenu", "CREATE MAIN MENU!!!!!!!!!!!!!!!!!!!!!!");

        // Called without a null check, so stacker must be set before the view is created.
        stacker.meCurrent(this);

        View view = inflater.inflate(R.layout.activity_main, container, false);
        String bg = MainActivity.getBackgroundMainF();
        if(bg != null) {
            Log.d("MY", "SET BACOUNDKGR: " + bg);
            ImageView v = (ImageView) view.findViewById(R.id.background);
            Bitmap bitmap= BitmapFactory.decodeFile(bg, new BitmapFactory.Options());
            if(bitmap != null) {
                v.setImageBitmap(bitmap);
            }
        }
        // A key missing from the map yields null, which setIcon ignores, so that label keeps its
        // layout icon.
        Map<String, String> icons = MainActivity.getIconsF();

        setIcon(view, R.id.text_program, icons.get("icon_program"));
        setIcon(view, R.id.text_catalog, icons.get("icon_catalog"));
        setIcon(view, R.id.text_map, icons.get("icon_map"));
        setIcon(view, R.id.text_news, icons.get("icon_news"));
        setIcon(view, R.id.text_cabinet, icons.get("icon_cabinet"));
        setIcon(view, R.id.text_info, icons.get("icon_info"));
        setIcon(view, R.id.text_search, icons.get("icon_search"));

        // The about button opens the bundled about page under the about screen id.
        View button = view.findViewById(R.id.button_about);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StackableFragment frag = new WebviewFragment();
                Bundle args = new Bundle();
                args.putString(ModuleFragment.ARG_HREF, "about.html");
                frag.setArguments(args);
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.ABOUT_SCREEN, getResources().getText(R.string.info_title).toString());
            }
        });

        // Each menu tap builds a new fragment and pushes it with its screen id and the title from
        // resources.
        view.findViewById(R.id.text_program).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StackableFragment frag = new ScheduleFragment();
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.SCHEDULE_SCREEN, getResources().getText(R.string.static_tab_program).toString());
            }
        });

        view.findViewById(R.id.text_catalog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StackableFragment frag = new CatalogFragment();
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.COMPANIES_SCREEN, getResources().getText(R.string.static_tab_catalog).toString());
            }
        });

        view.findViewById(R.id.text_cabinet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StackableFragment frag = new CabinetFragment();
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.CABINET_SCREEN, getResources().getText(R.string.cabinet_title).toString());
            }
        });

        view.findViewById(R.id.text_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StackableFragment frag = new NewsFragment();
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.NEWS_SCREEN, getResources().getText(R.string.news_title).toString());
            }
        });

        view.findViewById(R.id.text_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StackableFragment frag = new SearchFragment();
                stacker.addFragmentToStack(frag, DrawerLayoutFragment.SEARCH_SCREEN, getResources().getText(R.string.searchactivity_header_text).toString());
            }
        });

        // Alpha 0 only hides the about button; it still receives taps and runs the listener set
        // above.
        view.findViewById(R.id.button_about).setAlpha(0);

        ImageView adView = (ImageView) view.findViewById(R.id.advertise_img);
        // Binds the shared ad spinner to this screen's image; a tap activates the current ad.
        AdsSpinner.setAdView(adView, getActivity());
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });

        return view;
    }
}
