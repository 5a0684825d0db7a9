/*
 * Exercises company detail pages, note editing and the exhibition map as the running app opens
 * them. Company pages are reached from a catalog row and driven by calling the page's
 * WebViewClient directly with the link URLs the HTML would follow, and tap() asserts that each
 * link is handled by the client. Favourites are checked both in Profile and in the local comp_fav
 * table. Notes are checked through Profile.getNote, and the map through its floor buttons, a
 * synthetic touch, and MapManager's current floor and destination. Each test starts the server,
 * and AppRunner.finish tears the app down after it.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.fragments.MapFragment;
import com.symetix.main.aquatherm.activities.fragments.NoteFragment;
import com.symetix.main.aquatherm.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neomapplib.controls.GL2JNIView;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {
    @After
    public void finish() throws InterruptedException {
        AppRunner.finish();
    }

    private static void tap(WebView page, String url) {
        // shouldOverrideUrlLoading returning true means the client acted on the link itself
        // instead of letting the WebView load it, and every tapped link must be one of those.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
    }

    /** Opens the company at that catalog row. */
    private static WebView company(MainActivity expo, int row) throws InterruptedException {
        // Opens the catalog module and clicks the given list position. In this data, position 2
        // opens company 10 and position 3 opens company 11, as the page URL and note id checks
        // show.
        ListView catalog = (ListView) AppRunner.openModule(expo, "Каталог").getView().findViewById(R.id.list);
        catalog.performItemClick(null, row, 0);
        return AppRunner.page(expo);
    }

    private static boolean localFavorite(long id) {
        // Reads the local favourites table directly, apart from Profile, so a favourite mark is
        // seen to reach both stores.
        android.database.Cursor c = BarcodeDatabaseHelper.dbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id = " + id);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    @Test
    public void aCompanyPagesLinksMarkFavouritesOpenPagesAndCallOut() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        WebView page = company(expo, 2);
        String url = shadowOf(page).getLastLoadedUrl();
        // Company pages load from the html data folder as their id plus .html, so position 2 gives
        // 10.html.
        assertTrue(url.endsWith("/data/html/10.html"));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Calling onPageFinished by hand makes the client push the favourite and note state into
        // the page as a javascript: URL. With nothing stored, fav is false and note is undefined.
        client.onPageFinished(page, url);
        assertTrue(AppRunner.waitFor(() -> "javascript:initData({fav:false,note:undefined})".equals(shadowOf(page).getLastLoadedUrl()), 3000));

        // add_to_fav and remove_from_fav must change Profile and the local table together, in both
        // directions.
        tap(page, "file:///add_to_fav");
        assertTrue(Profile.isFavorite(10, FavoriteType.COMPANY) && localFavorite(10));
        tap(page, "file:///remove_from_fav");
        assertTrue(!Profile.isFavorite(10, FavoriteType.COMPANY) && !localFavorite(10));

        // A tel: link starts an ACTION_CALL activity, and an http link starts an activity for that
        // same URL.
        tap(page, "tel:+74950000010");
        Intent call = shadowOf(expo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        tap(page, "http://aquaprom.example/");
        assertEquals("http://aquaprom.example/", shadowOf(expo).getNextStartedActivity().getDataString());
        tap(page, "file:///local_pavilion/");
        // With checkActivities on, Robolectric fails any start of an activity that nothing can
        // handle. The mailto tap must therefore not throw, and the details page must stay current.
        shadowOf(expo.getApplication()).checkActivities(true);
        tap(page, "mailto:info@aquaprom.example");
        assertTrue(AppRunner.current(expo) instanceof WebviewFragment);

        // A go_to_details link of type speaker opens the speaker page with the sp prefix, so id
        // 201 gives sp201.html.
        tap(page, "file:///go_to_details?id=201&type=speaker");
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/data/html/sp201.html"));
    }

    @Test
    public void aNoteIsSavedOnBackShownInTheListAndDeletedWhenBlank() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        // add_to_notes on catalog position 3, which is company 11, opens the note editor.
        tap(company(expo, 3), "file:///add_to_notes");
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof NoteFragment, 3000);
        ((EditText) AppRunner.current(expo).getView().findViewById(R.id.note_edit)).setText("Позвонить после выставки");
        // Going back from the editor saves the typed text as the company's note in Profile.
        expo.onBackPressed();
        AppRunner.waitFor(() -> false, 300);
        assertEquals("Позвонить после выставки", Profile.getNote(11, FavoriteType.COMPANY));
        WebView page = AppRunner.page(expo);
        // Running onPageFinished again on the page shown after back must now pass the note,
        // quoted, into the page's data.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(AppRunner.waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("note:\"Позвонить после выставки\""), 3000));
        expo.onBackPressed();
        AppRunner.waitFor(() -> false, 300);
        ListView catalog = (ListView) AppRunner.current(expo).getView().findViewById(R.id.list);
        // After returning to the catalog, the row view for that company must show its note marker.
        assertEquals(View.VISIBLE, catalog.getAdapter().getView(3, null, catalog).findViewById(R.id.list_item_catalog_note).getVisibility());

        catalog.performItemClick(null, 3, 0);
        tap(AppRunner.page(expo), "file:///add_to_notes");
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof NoteFragment, 3000);
        EditText note = (EditText) AppRunner.current(expo).getView().findViewById(R.id.note_edit);
        assertEquals("Позвонить после выставки", note.getText().toString());
        // Whitespace-only text counts as blank, so going back deletes the note and getNote returns
        // null right away.
        note.setText("   ");
        expo.onBackPressed();
        assertNull(Profile.getNote(11, FavoriteType.COMPANY));
    }

    private static LinearLayout floors(MainActivity expo) throws InterruptedException {
        // Waits up to 5 s until MapFragment is current and has built at least one floor button.
        // Each button is a layout whose first child is the floor label.
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof MapFragment
                && ((LinearLayout) AppRunner.current(expo).getView().findViewById(R.id.ln_floors)).getChildCount() > 0, 5000);
        return (LinearLayout) AppRunner.current(expo).getView().findViewById(R.id.ln_floors);
    }

    private static boolean bold(LinearLayout floors, int i) {
        // A bold label marks the selected floor. A label without a typeface counts as not bold.
        Typeface tf = ((TextView) ((LinearLayout) floors.getChildAt(i)).getChildAt(0)).getTypeface();
        return tf != null && tf.isBold();
    }

    /** Taps the map shown at (70, 60) of its 400 x 300 plan, inside the first floor's company 10. */
    private static void tapFirstCompanyOnTheMap(MainActivity expo) {
        GL2JNIView map = (GL2JNIView) AppRunner.current(expo).getView().findViewById(R.id.loc_map);
        // Uses the smaller of the two axis ratios as the scale, so plan point (70, 60) becomes
        // (70s, 60s). An 800 x 900 view gives s = 2 and the point (140, 120).
        float s = Math.min(map.getWidth() / 400f, map.getHeight() / 300f);
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP at that point is enough for the map to open the company, as the tests
        // that use it show.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 70 * s, 60 * s, 0));
    }

    @Test
    public void theMapShowsItsFloorsSwitchesThemAndOpensATappedCompany() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        AppRunner.openModule(expo, "План");
        LinearLayout floors = floors(expo);
        // The plan has two floors, and the first is labelled as floor 1 and selected at start.
        assertEquals(2, floors.getChildCount());
        assertEquals("1 этаж", ((TextView) ((LinearLayout) floors.getChildAt(0)).getChildAt(0)).getText().toString());
        assertTrue(bold(floors, 0) && !bold(floors, 1));
        // Clicking the second button makes floor index 1 current and moves the bold label to it.
        // The first floor is then chosen again, because the tapped point lies on that floor.
        floors.getChildAt(1).performClick();
        assertEquals(1, MapManager.getCurrentFloorNum());
        assertTrue(bold(floors, 1) && !bold(floors, 0));
        floors.getChildAt(0).performClick();

        tapFirstCompanyOnTheMap(expo);
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/data/html/10.html"));
    }

    @Test
    public void showOnMapGoesToTheCompanysDestination() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        // The stand link from catalog position 5's page opens the map on floor index 1 and sets
        // destination 3 within 3 s.
        tap(company(expo, 5), "file:///local_pavilion/B201");
        floors(expo);
        AppRunner.waitFor(() -> MapManager.getCurrentDest() == 3, 3000);
        assertEquals(3, MapManager.getCurrentDest());
        assertEquals(1, MapManager.getCurrentFloorNum());
    }

    @Test
    public void anotherModuleChosenAfterShowOnMapFromTheMapOpensWithoutCrashing() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        AppRunner.openModule(expo, "План");
        floors(expo);
        // Goes from the map to a tapped company, then back to the map through that page's stand
        // link. Choosing the catalog module afterwards must still return a CatalogFragment.
        tapFirstCompanyOnTheMap(expo);
        tap(AppRunner.page(expo), "file:///local_pavilion/A101");
        floors(expo);
        assertTrue(AppRunner.openModule(expo, "Каталог") instanceof com.symetix.main.aquatherm.activities.fragments.CatalogFragment);
    }

    @Test
    public void withoutMapDataTheMapSaysSoAndGoesBack() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        // Deleting the map data file before the plan module opens leaves the map with no plan to
        // show.
        assertTrue(new File(MainActivity.currentMapDir() + "/data/map/map.json").delete());
        AppRunner.openModule(expo, "План");
        AlertDialog none = null;
        // Polls up to 30 times at 100 ms, about 3 s, for a showing alert dialog that carries the
        // expoplanlater message.
        for (int i = 0; i < 30 && none == null; i++) {
            AppRunner.waitFor(() -> false, 100);
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && expo.getString(R.string.expoplanlater).equals(shadowOf((AlertDialog) d).getMessage().toString()))
                none = (AlertDialog) d;
        }
        assertNotNull(none);
        // The negative button closes the dialog and returns to the home module, whose web view
        // shows about.html.
        none.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.waitFor(() -> false, 500);
        Fragment home = AppRunner.current(expo);
        assertTrue(shadowOf((WebView) home.getView()).getLastLoadedUrl().endsWith("/data/html/about.html"));
    }

    @Test
    public void theHtmlModuleOpensItsLink() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        // The HTML module opened by this label must load route.html into its page.
        AppRunner.openModule(expo, "Как добраться");
        assertTrue(shadowOf(AppRunner.page(expo)).getLastLoadedUrl().endsWith("/data/html/route.html"));
    }
}
