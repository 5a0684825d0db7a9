/*
 * Checks the shared list layer piece by piece: how ListUniAdapter picks a row part by a separator
 * column, Setter's date display, how SearchFilter merges filter entries, ExposQueryGenerator's
 * REST key, and the kept answer the launcher's expos tab falls back on. Most tests build a bare
 * AppCompatActivity. The expos tests instead stop and start AppRunner's server around exposList(),
 * which builds the launcher and attaches a PageFragmentExpos, to compare what the list shows
 * offline and online.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.aquatherm.activities.filters.ExposQueryGenerator;
import com.symetix.main.aquatherm.activities.filters.InfoInnerFilter;
import com.symetix.main.aquatherm.activities.filters.SearchFilter;
import com.symetix.main.aquatherm.activities.tabs.PageFragmentExpos;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.Setter;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The list layer's rules: which part a row shows, what callbacks get, how filters combine, REST caching. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListFrameworkTest {
    @After
    public void finish() throws InterruptedException {
        AppRunner.finish();
    }

    @Test
    public void theSeparatorColumnPicksTheRowsPartAndCallbacksGetTheRowsId() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Object[]> got = new ArrayList<>();
        ListUniAdapter adapter = new ListUniAdapter();
        // With _sep as the separator column, a row whose _sep is 0 uses the second part, the
        // header, and a row with -1 uses the first part. Each part binds its own columns to its
        // own views.
        adapter.init("_sep", 1, "", "", activity, R.layout.catalog_list_category_item, new ListUniParams[]{
                new ListUniParams(R.id.catalog_list_category_item1, new String[]{"name", "fav"},
                        new int[]{R.id.category_name, R.id.list_item_category_checkbox},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.BOOL_TO_CHECKBOX_STATE},
                        new ISetterCallback[]{null, (dst, params) -> got.add(params)}),
                new ListUniParams(R.id.catalog_list_category_item2, new String[]{"name", "sepCounter"},
                        new int[]{R.id.separator_category_name, R.id.separator_category_count},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT})
        }, 0, true, null);
        List<InMemRaw> rows = new ArrayList<>();
        // The header's count column, sepCounter, is not in the cursor. The header still shows (2),
        // which equals the number of rows that follow it here.
        rows.add(new InMemRaw(new Object[]{0, -1L, "Head", 0}));
        rows.add(new InMemRaw(new Object[]{-1, 41L, "One", 0}));
        rows.add(new InMemRaw(new Object[]{-1, 42L, "Two", 1}));
        adapter.setCursor(new InMemListCursor(new String[]{"_sep", "id", "name", "fav"}, rows));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        assertEquals(List.of("Head | (2)", "One", "Two"), AppRunner.rows(list));
        View head = adapter.getView(0, null, list);
        // Each row view holds both parts and hides the one it does not use.
        assertEquals(View.GONE, head.findViewById(R.id.catalog_list_category_item1).getVisibility());
        View two = adapter.getView(2, null, list);
        assertEquals(View.GONE, two.findViewById(R.id.catalog_list_category_item2).getVisibility());
        ((CheckBox) two.findViewById(R.id.list_item_category_checkbox)).performClick();
        assertArrayEquals(new Object[]{42L, false}, got.get(0));

        // Set up again with no separator column (null, -1), every row uses the first part, so the
        // header row shows its bare name.
        adapter.init(null, -1, "", "", activity, R.layout.catalog_list_category_item, new ListUniParams[]{
                new ListUniParams(R.id.catalog_list_category_item1, new String[]{"name"}, new int[]{R.id.category_name},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE}),
                new ListUniParams(R.id.catalog_list_category_item2, new String[]{}, new int[]{}, new DataSetType[]{})}, 0, true, null);
        adapter.setCursor(new InMemListCursor(new String[]{"_sep", "id", "name", "fav"}, rows));
        assertEquals(List.of("Head", "One", "Two"), AppRunner.rows(list));
    }

    @Test
    public void aCuteDateNamesTheDayAndAMissingOneHidesItsView() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextView view = new TextView(activity);
        // A null date hides the view, and a given date shows it with the day number in its text.
        Setter.getInstance(activity).set(null, view, DataSetType.STRING_TO_CUTE_DATE, null, null);
        assertEquals(View.GONE, view.getVisibility());
        Setter.getInstance(activity).set("2026-02-16", view, DataSetType.STRING_TO_CUTE_DATE, null, null);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(true, view.getText().toString().contains("16"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFilterEntryReplacesTheOneWithItsKeyOrIsAppended() throws Exception {
        // The filter starts with one empty search entry, which the constructor's text fills.
        List<Pair<String, List<Object>>> start = new ArrayList<>();
        start.add(new Pair<String, List<Object>>(SearchFilter.SEARCH_KEY, new ArrayList<>()));
        SearchFilter filter = new SearchFilter(start, "pumps");
        List<Pair<String, List<Object>>> more = new ArrayList<>();
        more.add(new Pair<String, List<Object>>("day", List.of((Object) "02.16.2026")));
        // addFilters appends the new day key, while setFilter replaces the search entry's value in
        // place. That leaves two entries, with search still first and holding only the latest
        // text.
        filter.addFilters(more);
        filter.setFilter("pipes");
        // filter_vals is private in UniFilter, so it is read by reflection.
        Field f = com.symetix.neoapplib.controls.filter.UniFilter.class.getDeclaredField("filter_vals");
        f.setAccessible(true);
        List<Pair<String, List<Object>>> vals = (List<Pair<String, List<Object>>>) f.get(filter);
        assertEquals(2, vals.size());
        assertEquals(List.of("pipes"), vals.get(0).value);
        assertEquals("day", vals.get(1).key);
    }

    @Test
    public void filterKeysReadAtRunTimeAreTakenForTheirText() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Pair<String, List<Object>>> search = new ArrayList<>();
        // new String gives keys that are equal to the constants but are different objects. The
        // filters must therefore match key text with equals, not by identity, and the constructors
        // must accept these keys.
        search.add(new Pair<String, List<Object>>(new String("search"), new ArrayList<>()));
        new SearchFilter(search, "pumps");
        List<Pair<String, List<Object>>> info = new ArrayList<>();
        info.add(new Pair<String, List<Object>>(new String("parent"), new ArrayList<>(List.of((Object) 0L))));
        new InfoInnerFilter(info, 301);
        List<Pair<String, List<Object>>> org = new ArrayList<>();
        org.add(new Pair<String, List<Object>>(new String("organizer"), List.of((Object) "4IIWASTSLR")));
        // The organizer value from the REST query must appear as a path segment of the organizer's
        // expos list URL.
        assertTrue(new ExposQueryGenerator(activity).getQuery(org, DBRequestType.REST, -1, -1).key.contains("/orgexpolist/4IIWASTSLR/"));
    }

    @Test
    public void anExpoWithoutAThumbnailIsListedWithoutItsIcon() throws Exception {
        AppRunner.startServer();
        // Starting and then stopping the server at once leaves the list offline. After this first
        // load, a kept answer file whose name starts with unifilter- exists in the cache
        // directory.
        AppRunner.stopServer();
        exposList();
        File kept = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("unifilter-"))[0];
        // That file is overwritten with one expo whose thumbnail list is empty. Loading again must
        // list the expo by name, without its icon.
        FileUtils.writeStringToFile(kept, "{\"expos\":[{\"uniqueId\":\"LIZXMB3HC3\",\"name\":{\"ru\":{\"str\":\"Атомекс 2015\"}},"
                + "\"ver_locs\":{\"v1_1_0\":{\"icon\":{\"f\":{\"thumb\":[]}}}}}],\"total\":1}", "UTF-8");
        ListView list = exposList();
        AppRunner.waitFor(() -> false, 1000);
        assertEquals(List.of("Атомекс 2015"), AppRunner.rows(list));
    }

    @Test
    public void theExposListShowsItsKeptAnswerThenTheServersAndKeepsThat() throws Exception {
        AppRunner.startServer();
        AppRunner.stopServer();
        ListView first = exposList();
        AppRunner.waitFor(() -> false, 1000);
        // Offline, the first list shows the kept answer with two expos.
        assertEquals(List.of("Атомэкспо 2015", "Атомекс 2015"), AppRunner.rows(first));
        AppRunner.startServer();
        ListView second = exposList();
        // Online, the list must switch within 10 s to the server's single expo, shown with its
        // dates.
        assertEquals(true, AppRunner.waitFor(() -> AppRunner.rows(second).equals(List.of("Акватерм 2026 | 16.02.2026 - 19.02.2026")), 10000));
        AppRunner.stopServer();
        ListView third = exposList();
        AppRunner.waitFor(() -> false, 1000);
        // Offline again, the list shows that newer answer, so the server's reply was stored as the
        // kept one.
        assertEquals(List.of("Акватерм 2026 | 16.02.2026 - 19.02.2026"), AppRunner.rows(third));
        // Clicking that row starts the expo screen with the expo id extra set.
        third.performItemClick(null, 0, 0);
        assertEquals("4IIWASTSLR", shadowOf((android.app.Activity) third.getContext()).getNextStartedActivity().getStringExtra("expo_id"));
    }

    /** The organizer's expos tab, as the multi-expo launcher shows it. */
    private static ListView exposList() {
        // Storage is marked mounted so the launcher sets up normally instead of asking for a card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageFragmentExpos expos = new PageFragmentExpos();
        // commitNow attaches the tab synchronously, so its view exists when the list is looked up
        // on the next line.
        launcher.getSupportFragmentManager().beginTransaction().add(android.R.id.content, expos).commitNow();
        return (ListView) expos.getView().findViewById(R.id.expos_list);
    }
}
