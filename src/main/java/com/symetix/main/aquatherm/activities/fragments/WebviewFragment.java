package com.symetix.main.aquatherm.activities.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.symetix.main.MyWebViewClient;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.neoprofilelib.FavoriteType;

/**
 * Shows pages in WebViews. ARG_HREF names one page (relative to the current pack's data/html/, or
 * a whole URL), ARG_FULL_HREF a whole URL. ARG_POSITIONS with ARG_POS, ARG_PREFIX and ARG_TYPE
 * open a list of items of one type to page through: item id's page is prefix + id + ".html", and
 * the one at ARG_POS shows first.
 */
public class WebviewFragment extends ModuleFragment {
    public static String ARG_FULL_HREF = "full_href";
    public static String ARG_POSITIONS = "positions";
    public static String ARG_POS = "pos";
    public static String ARG_PREFIX = "prefix";
    public static String ARG_TYPE = "type";

    private String fullHref = null;
    private int[] positions = null;
    private int pos = 0;
    private String prefix = "";
    private FavoriteType type = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fullHref = args.getString(ARG_FULL_HREF);
            positions = args.getIntArray(ARG_POSITIONS);
            pos = args.getInt(ARG_POS, 0);
            prefix = args.getString(ARG_PREFIX, "");
            if (args.containsKey(ARG_TYPE))
                type = FavoriteType.valueOf(args.getString(ARG_TYPE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (stacker != null)
            stacker.meCurrent(this);
        if (positions == null) {
            String url = fullHref;
            if (url == null && fileName != null)
                url = fileName.contains("://") ? fileName : "file://" + MainActivity.currentMapDir() + "/data/html/" + fileName;
            return page(url, null);
        }
        ViewPager pager = new ViewPager(getActivity());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return positions.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                WebView v = page(prefix + positions[position] + ".html", (long) positions[position]);
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        if (pos > -1 && pos < positions.length)
            pager.setCurrentItem(pos);
        return pager;
    }

    /**
     * A page whose links MyWebViewClient handles for the item id (null for a plain page). Local
     * URLs are written with three slashes, as the WebView reports them back.
     */
    private WebView page(String url, Long id) {
        WebView v = new WebView(getActivity());
        v.getSettings().setJavaScriptEnabled(true);
        v.setWebViewClient(new MyWebViewClient(id, id == null ? null : type, getActivity(), stacker));
        if (url != null)
            v.loadUrl(url.replaceFirst("^file:/+", "file:///"));
        return v;
    }
}
