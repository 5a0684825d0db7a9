/*
 * Tests MyWebViewClient's link rules without the running app. The static query parser is checked
 * on its own. go_to_details handling is checked with a recording Stacker standing in for the app's
 * fragment stack, so each pushed fragment can be inspected through its arguments.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.symetix.main.MyWebViewClient;
import com.symetix.main.aquatherm.activities.fragments.StackableFragment;
import com.symetix.main.aquatherm.activities.fragments.Stacker;
import com.symetix.main.aquatherm.activities.fragments.WebviewFragment;
import com.symetix.neoprofilelib.FavoriteType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules by which a page's links are read. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    /**
     * Fragments that the client asked to push, in order. The other two Stacker calls do nothing.
     */
    private final List<StackableFragment> pushed = new ArrayList<>();
    private final Stacker stacker = new Stacker() {
        @Override
        public void addFragmentToStack(StackableFragment fragment, String stackOpName, String navTitle) {
            pushed.add(fragment);
        }

        @Override
        public void meCurrent(StackableFragment fragment) {
        }

        @Override
        public void removeLastFragment() {
        }
    };

    @Test
    public void queryParamsTakeTheLastValueAndSkipMalformedPairs() {
        // Later duplicates win, so id is 7 rather than 5. A pair with no '=' and one with two '='
        // signs are dropped, and a URL with no query gives an empty map.
        Map<String, String> p = MyWebViewClient.getQueryParams("file:///go_to_details?id=5&type=event&id=7&bad&x=1=2");
        assertEquals(Map.of("id", "7", "type", "event"), p);
        assertTrue(MyWebViewClient.getQueryParams("file:///go_to_details").isEmpty());
    }

    @Test
    public void detailsOpenOnlyForANumericIdOfAKnownType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyWebViewClient client = new MyWebViewClient(1L, FavoriteType.COMPANY, activity, stacker);
        // The client is given a null WebView, so these links must be handled without it. A
        // non-numeric id and an unknown type push nothing.
        client.shouldOverrideUrlLoading(null, "file:///go_to_details?id=abc&type=event");
        client.shouldOverrideUrlLoading(null, "file:///go_to_details?id=4&type=exhibit");
        assertTrue(pushed.isEmpty());
        // A numeric id with type event pushes one WebviewFragment. Its arguments carry type EVENT,
        // position 4, and the events page prefix ending in ev.
        client.shouldOverrideUrlLoading(null, "file:///go_to_details?id=4&type=event");
        Bundle args = pushed.get(0).getArguments();
        assertEquals("EVENT", args.getString(WebviewFragment.ARG_TYPE));
        assertEquals(4, args.getIntArray(WebviewFragment.ARG_POSITIONS)[0]);
        assertTrue(args.getString(WebviewFragment.ARG_PREFIX).endsWith("/data/html/ev"));
    }
}
