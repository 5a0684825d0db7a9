/*
 * Tests the news module: the RSS list with its new-item markers, read marks that survive a
 * restart, a refresh while the server is down, and opening an item inside the main screen or in
 * its own activity. Two tests bypass the UI and check RssItem's feed parsing and AlreadyReadItem's
 * stored read titles. List rows are read through news(), which depends on the row layout described
 * there.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.fragments.NewsDescriptionActivity;
import com.symetix.main.aquatherm.activities.fragments.NewsDescriptionFragment;
import com.symetix.main.aquatherm.activities.fragments.NewsFragment;
import com.symetix.main.aquatherm.activities.news.AlreadyReadItem;
import com.symetix.main.aquatherm.activities.news.RssItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {
    /**
     * The feed URL the stub server answers. The NOSUCH location used below is one it does not
     * answer.
     */
    private static final String FEED = "http://feeds.example/location/4IIWASTSLR/feeds/news/rss?language=ru";

    @After
    public void finish() throws InterruptedException {
        AppRunner.finish();
    }

    /** Each row's title, with "*" before it while the item is new. */
    private static List<String> news(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            // Depends on each row being a ViewGroup with the new-marker as child 0 and a ViewGroup
            // as child 1 whose first child is the title TextView.
            String title = ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString();
            out.add((row.getChildAt(0).getVisibility() == View.VISIBLE ? "*" : "") + title);
        }
        return out;
    }

    /**
     * The feed loads asynchronously, so this waits up to 10 s for rows. The wait's result is
     * ignored, so on timeout an empty list is returned and the caller's assertions fail.
     */
    private static ListView openNews(MainActivity expo) throws InterruptedException {
        Fragment f = AppRunner.openModule(expo, "Новости");
        ListView list = (ListView) f.getView().findViewById(R.id.rssListView);
        AppRunner.waitFor(() -> list.getAdapter().getCount() > 0, 10000);
        return list;
    }

    @Test
    public void newsListNewestFirstAndAnOpenedItemIsNoLongerNewAfterARestart() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        ListView list = openNews(expo);
        assertEquals(List.of("*Программа опубликована", "*Новые участники", "*Открыта регистрация"), news(list));
        list.performItemClick(null, 0, 0);
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof NewsDescriptionFragment, 3000);
        assertEquals("14.02.2026", ((TextView) AppRunner.current(expo).getView().findViewById(R.id.tvDate)).getText().toString());
        expo.onBackPressed();
        AppRunner.finish();

        // After a full finish and restart only the opened item has lost its marker. The wait
        // allows for the marks being applied after the rows appear.
        AppRunner.startServer();
        ListView again = openNews(AppRunner.home().get());
        assertTrue(AppRunner.waitFor(() -> news(again).get(0).equals("Программа опубликована"), 5000));
        assertEquals(List.of("Программа опубликована", "*Новые участники", "*Открыта регистрация"), news(again));

        // With the server stopped, a refresh must keep the three loaded items. SwipeRefreshLayout
        // has no public getter for its listener, so the private mListener field is read by
        // reflection and called directly.
        AppRunner.stopServer();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) ((View) again.getParent()).findViewById(R.id.swipe_container);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppRunner.waitFor(() -> !pull.isRefreshing(), 5000);
        assertEquals(3, again.getAdapter().getCount());
    }

    @Test
    public void withoutADrawerAnItemOpensInItsOwnScreen() throws Exception {
        AppRunner.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        com.symetix.main.aquatherm.MainActivity launcher = Robolectric.buildActivity(com.symetix.main.aquatherm.MainActivity.class).setup().get();
        NewsFragment news = new NewsFragment();
        launcher.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();
        ListView list = (ListView) news.getView().findViewById(R.id.rssListView);
        AppRunner.waitFor(() -> list.getAdapter().getCount() > 0, 10000);
        list.performItemClick(null, 2, 0);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NewsDescriptionActivity.class.getName(), open.getComponent().getClassName());
        Activity item = Robolectric.buildActivity(NewsDescriptionActivity.class, open).setup().get();
        assertEquals("10.02.2026", ((TextView) item.findViewById(R.id.tvDate)).getText().toString());
    }

    @Test
    public void theFeedIsReadInItsOrderAndAnUnreadableOneGivesNothing() throws Exception {
        AppRunner.startServer();
        List<RssItem> items = RssItem.getRssItems(FEED);
        assertEquals(3, items.size());
        RssItem second = items.get(1);
        assertEquals("Программа опубликована", second.getTitle());
        assertEquals("http://feeds.example/location/4IIWASTSLR/news/3", second.getLink());
        assertEquals("<p>Деловая программа выставки опубликована.</p>", second.getContent());
        assertEquals(1771072200000L, second.getPubDate().getTime());
        assertTrue(second.isNew());
        assertNull(RssItem.getRssItems("http://feeds.example/location/NOSUCH/feeds/news/rss?language=ru"));
        AppRunner.stopServer();
        assertNull(RssItem.getRssItems(FEED));
    }

    @Test
    public void readMarksKeepEachTitleOnceAndAreDeletedByIndex() throws Exception {
        AlreadyReadItem read = new AlreadyReadItem(Robolectric.buildActivity(Activity.class).get());
        read.addNews("A");
        read.addNews("B");
        read.addNews("a");
        assertEquals(2, read.getNews().length());
        read.delNews(0);
        assertEquals("B", read.getNews().getJSONObject(0).getString("title"));
        assertFalse(read.getNews().toString().contains("\"A\""));
    }
}
