/*
 * Robolectric tests that drive the app's list screens (catalog, schedule, info, favourites,
 * speakers and search) through AppRunner. Each test starts the stub server, reaches MainActivity
 * with AppRunner.home(), opens a module by its menu title and reads the visible rows with
 * AppRunner.rows. It then clicks rows or checkboxes and checks either the favourite stores or the
 * URL last loaded by the page that AppRunner.page returns. One test runs ScheduleQueryGenerator's
 * SQL directly to check paging against the unpaged order.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.filters.ScheduleQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest {
    /**
     * Runs after each test, including a failing one, so AppRunner's teardown happens whatever the
     * test's outcome.
     */
    @After
    public void finish() throws InterruptedException {
        AppRunner.finish();
    }

    /**
     * Each list screen tested here keeps its ListView under R.id.list. getView() is null until the
     * fragment has built its view, and the cast fails if another widget sits under that id.
     */
    private static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.list);
    }

    /**
     * A company counts as a favourite only when both stores agree: the comp_fav table read through
     * BarcodeDatabaseHelper, and Profile.isFavorite. The count is taken while the cursor is still
     * open, and the cursor is closed before the profile check.
     */
    private static boolean favoriteInBothDatabases(long id) {
        android.database.Cursor c = BarcodeDatabaseHelper.dbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id = " + id);
        boolean local = c.getCount() > 0;
        c.close();
        return Profile.isFavorite(id, FavoriteType.COMPANY) && local;
    }

    @Test
    public void catalogListsFeaturedAndAllCompaniesAndMarksFavourites() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        ListView catalog = list(AppRunner.openModule(expo, "Каталог"));
        List<String> rows = AppRunner.rows(catalog);
        assertEquals(List.of("", "Избранные участники | (2)", "АкваПром", "ТермоТех", "Все компании | (3)",
                "Балтийские трубы", "Вентсистемы", "Гидроника"), rows);
        // getView with a null convertView builds a fresh row. The same row view takes both clicks,
        // so the second click undoes the first.
        View row = catalog.getAdapter().getView(2, null, catalog);
        ((CheckBox) row.findViewById(R.id.list_item_category_checkbox)).performClick();
        assertTrue(favoriteInBothDatabases(10));
        ((CheckBox) row.findViewById(R.id.list_item_category_checkbox)).performClick();
        assertFalse(favoriteInBothDatabases(10));
        catalog.performItemClick(null, 3, 0);
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/4IIWASTSLRru/data/html/11.html"));
    }

    @Test
    public void scheduleShowsTheDaysAndTheChosenDaysEvents() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        Fragment schedule = AppRunner.openModule(expo, "Программа");
        // A frame is drawn and then 300 ms pass, because the condition never becomes true, so that
        // the day buttons and the list can settle before they are read.
        AppRunner.drawFrame(expo);
        AppRunner.waitFor(() -> false, 300);
        android.widget.LinearLayout days = (android.widget.LinearLayout) schedule.getView().findViewById(R.id.day_buttons);
        assertEquals(2, days.getChildCount());
        ListView events = list(schedule);
        assertEquals(List.of("", "Утром | (1)", "10:00 - 11:00 | Открытие выставки", "Днем | (1)",
                "13:00 - 16:00 | Энергоэффективность зданий", "Вечером | (1)", "18:00 | Вечерний приём"), AppRunner.rows(events));
        // Choosing the second day swaps in that day's rows: an untimed "after lunch" row first,
        // then its single morning event, with the afternoon and evening headers left empty.
        days.getChildAt(1).performClick();
        AppRunner.waitFor(() -> false, 300);
        assertEquals(List.of("", "после обеда | Круглый стол", "Утром | (1)", "10:00 - 12:00 | Семинар по насосам", "Днем", "Вечером"),
                AppRunner.rows(events));
        // Position 3 on the second day is the pump seminar, whose page is ev103.html.
        events.performItemClick(null, 3, 0);
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/data/html/ev103.html"));
    }

    @Test
    public void aPagedScheduleQueryRunsAndPagesInTheListsOrder() throws Exception {
        AppRunner.startServer();
        AppRunner.home();
        ScheduleQueryGenerator gen = new ScheduleQueryGenerator();
        List<String> all = events(gen.getQuery(new ArrayList<>(), DBRequestType.DB, -1, -1).key);
        assertEquals(all.subList(1, 3), events(gen.getQuery(new ArrayList<>(), DBRequestType.DB, 1, 2).key));
    }

    /**
     * Collects the ev_id column in cursor order, so the comparison in the paging test checks order
     * as well as content.
     */
    private static List<String> events(String sql) {
        List<String> ids = new ArrayList<>();
        android.database.Cursor c = Profile.myDbHelper.select(sql);
        while (c.moveToNext())
            ids.add(c.getString(c.getColumnIndex("ev_id")));
        c.close();
        return ids;
    }

    @Test
    public void anotherModuleChosenFromAnEventPageOpensWithoutCrashing() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        Fragment schedule = AppRunner.openModule(expo, "Программа");
        AppRunner.drawFrame(expo);
        AppRunner.waitFor(() -> false, 300);
        list(schedule).performItemClick(null, 2, 0);
        AppRunner.page(expo);
        assertTrue(AppRunner.openModule(expo, "Информация") instanceof com.symetix.main.aquatherm.activities.fragments.InfoFragment);
    }

    @Test
    public void infoListsTheTopCategoriesAndOpensLinkedPages() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        Fragment info = AppRunner.openModule(expo, "Информация");
        android.widget.LinearLayout rows = (android.widget.LinearLayout) info.getView().findViewById(R.id.wvMain);
        assertEquals(3, rows.getChildCount());
        assertEquals("Как добраться", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.category_name)).getText().toString());
        assertEquals("Услуги", ((android.widget.TextView) rows.getChildAt(2).findViewById(R.id.category_name)).getText().toString());
        rows.getChildAt(1).findViewById(R.id.empty_about_line_click).performClick();
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/data/html/route.html"));
    }

    @Test
    public void favouritesShowOneTabPerListModuleWithOnlyFavourites() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        Profile.addToFavorites(12, FavoriteType.COMPANY);
        Profile.addToFavorites(201, FavoriteType.SPEAKER);
        Profile.addToFavorites(103, FavoriteType.EVENT);
        Fragment favorites = AppRunner.openModule(expo, "Избранное");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) favorites.getView().findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        String[] expected = {"Балтийские трубы", "Смирнова Анна | Инженер, ТермоТех", "Семинар по насосам"};
        for (int tab = 0; tab < 3; tab++) {
            pager.setCurrentItem(tab, false);
            AppRunner.waitFor(() -> false, 300);
            // instantiateItem returns the fragment the adapter holds for that tab, which lets the
            // test reach each tab's list after selecting it.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
            List<String> rows = AppRunner.rows(list(page));
            assertEquals(1, rows.size());
            assertTrue(rows.get(0), rows.get(0).contains(expected[tab]));
        }
        pager.setCurrentItem(0, false);
        AppRunner.waitFor(() -> false, 300);
        ListView companies = list((Fragment) pager.getAdapter().instantiateItem(pager, 0));
        ((CheckBox) companies.getAdapter().getView(0, null, companies).findViewById(R.id.list_item_category_checkbox)).performClick();
        assertEquals(0, companies.getAdapter().getCount());
        assertFalse(Profile.isFavorite(12, FavoriteType.COMPANY));
    }

    @Test
    public void speakersListEverySpeakerAndOpenTheirPages() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        ListView speakers = list(AppRunner.openModule(expo, "Спикеры"));
        assertEquals(List.of("Иванов Пётр | Директор, АкваПром", "Кузнецов Олег | Профессор", "Смирнова Анна | Инженер, ТермоТех"),
                AppRunner.rows(speakers));
        ((CheckBox) speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.list_item_speaker_checkbox)).performClick();
        assertTrue(Profile.isFavorite(202, FavoriteType.SPEAKER));
        speakers.performItemClick(null, 1, 0);
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/data/html/sp202.html"));
    }

    @Test
    public void searchFindsCompaniesEventsAndSpeakersByName() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        Fragment search = AppRunner.openModule(expo, "Поиск");
        android.widget.EditText text = (android.widget.EditText) ((android.view.ViewGroup) search.getView()).getChildAt(0);
        ListView found = (ListView) ((android.view.ViewGroup) search.getView()).getChildAt(1);
        text.setText("на");
        assertEquals(List.of("Программа | (1)", "Семинар по насосам", "Спикеры | (1)", "Смирнова Анна"), AppRunner.rows(found));
        found.performItemClick(null, 3, 0);
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/data/html/sp201.html"));
        text.setText("");
        assertEquals(0, found.getAdapter().getCount());
    }
}
