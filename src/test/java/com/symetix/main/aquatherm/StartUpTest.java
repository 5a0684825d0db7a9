/*
 * Runs the app's start-up end to end under Robolectric and checks what a user would see. Each test
 * starts the stub server, either with null or with the path from AppRunner.copyOfStubData when the
 * test changes server files, then reaches the home screen through AppRunner. It then checks drawer
 * titles, the files the pack unpacked, pack requests counted in target/stub-server.log, dialogs
 * found by their text, and whether the activity finishes. AppRunner.finish resets the shared state
 * between tests.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.PackUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {
    @After
    public void finish() throws InterruptedException {
        AppRunner.finish();
    }

    /**
     * Starts at the header count so header rows are skipped. Each row is built through the adapter
     * with no recycled view, and its item_title is read. With 1 header and an adapter count of 11,
     * positions 1 to 10 give the 10 titles asserted below.
     */
    private static List<String> drawerRows(MainActivity expo) {
        ListView list = (ListView) expo.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString());
        return rows;
    }

    /**
     * Counts the stub server's log lines that request this pack's update path, so a second
     * download shows up as 2. The whole log is reread on each call, and a missing log throws.
     */
    private static int packDownloads() throws Exception {
        int n = 0;
        for (String line : Files.readAllLines(new File("target/stub-server.log").toPath()))
            if (line.contains("/mobile/update/4IIWASTSLR/android_2-3-ru-release HTTP"))
                n++;
        return n;
    }

    @Test
    public void firstStartDownloadsThePackAndOpensTheHomeWithTheServersModules() throws Exception {
        AppRunner.startServer(null);
        MainActivity expo = AppRunner.home().get();
        assertEquals(1, packDownloads());
        assertEquals(List.of("Главная", "Каталог", "Программа", "Новости", "Информация", "Избранное", "Спикеры", "Поиск",
                "План", "Как добраться"), drawerRows(expo));
        // With the single header, position 1 is the first module row, and it must build even with
        // a null parent.
        assertNotNull(((ListView) expo.findViewById(R.id.left_drawer)).getAdapter().getView(1, null, null));
        // The home module is the content frame's first child, a WebView pointed at about.html
        // inside the unpacked map directory.
        WebView home = (WebView) ((android.view.ViewGroup) expo.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals("file://" + MainActivity.currentMapDir() + "/data/html/about.html", shadowOf(home).getLastLoadedUrl());
        assertTrue(new File(MainActivity.currentMapDir() + "/data/db.ru").exists());
        assertTrue(new File(DataSettings.getLocationsPath() + "4IIWASTSLR/appcustoms/res/slide_header.png").exists());
    }

    @Test
    public void aLaterStartOpensWithoutDownloading() throws Exception {
        AppRunner.startServer(null);
        ActivityController<MainActivity> first = AppRunner.home();
        // Destroying the first screen before the second launch stands for a later start. The
        // 2-second wait gives any update check time to reach the server before the download count
        // is read.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = AppRunner.home();
        AppRunner.waitFor(() -> false, 2000);
        assertEquals(1, packDownloads());
        assertEquals(10, drawerRows(second.get()).size());
    }

    @Test
    public void aNewerPackOnTheServerIsOfferedAndOpened() throws Exception {
        File data = AppRunner.copyOfStubData();
        AppRunner.startServer(data.getPath());
        ActivityController<MainActivity> c = AppRunner.home();
        // Read before the server's file is touched, so the final check can show the timestamp
        // grew.
        long before = PackUtils.getcurrenttimestamp("4IIWASTSLRru");
        File sql = new File(data, "locations/4IIWASTSLR/pack.sql");
        // Moving pack.sql's modification time a minute ahead makes the server's pack newer than
        // the installed one. setLastModified reports failure with false, hence the assert.
        assertTrue(sql.setLastModified(System.currentTimeMillis() + 60000));
        // The test relies on the resume to make the screen ask the server again.
        c.pause().resume();
        AlertDialog offer = AppRunner.dialog(c.get().getString(R.string.mapdled), 30000);
        assertNotNull(offer);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The installed timestamp must equal the file's new time to the millisecond, for example
        // now+60000. The latest dialog must also be closed.
        assertTrue(AppRunner.waitFor(() -> PackUtils.getcurrenttimestamp("4IIWASTSLRru") == sql.lastModified()
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
        assertTrue(PackUtils.getcurrenttimestamp("4IIWASTSLRru") > before);
    }

    @Test
    public void newerSettingsOnTheServerRefreshTheDrawerInPlace() throws Exception {
        File data = AppRunner.copyOfStubData();
        AppRunner.startServer(data.getPath());
        ActivityController<MainActivity> c = AppRunner.home();
        ListView drawer = (ListView) c.get().findViewById(R.id.left_drawer);
        // The adapter is compared by reference: the ListView stays the same object while the
        // refresh swaps its adapter.
        Object before = drawer.getAdapter();
        assertTrue(new File(data, "locations/4IIWASTSLR/settings.json").setLastModified(System.currentTimeMillis() + 60000));
        c.pause().resume();
        assertTrue(AppRunner.waitFor(() -> drawer.getAdapter() != before, 30000));
        // Still one header after the refresh, so refreshing did not add a second one.
        assertEquals(1, drawer.getHeaderViewsCount());
        assertTrue(AppRunner.openModule(c.get(), "Каталог") instanceof com.symetix.main.aquatherm.activities.fragments.CatalogFragment);
    }

    @Test
    public void anExpoWithNoDataAndNothingToDownloadEndsTheScreen() throws Exception {
        AppRunner.startServer(null);
        MainActivity expo = AppRunner.launch("NOSUCHEXPO").get();
        AlertDialog end = AppRunner.dialog(expo.getString(R.string.no_required_data), 30000);
        assertNotNull(end);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.waitFor(expo::isFinishing, 2000));
    }

    @Test
    public void backOnTheHomeOpensTheDrawerThenAsksToExit() throws Exception {
        AppRunner.startServer(null);
        MainActivity expo = AppRunner.home().get();
        DrawerLayout drawer = (DrawerLayout) expo.findViewById(R.id.drawer_layout);
        expo.onBackPressed();
        // Each poll draws a frame before reading the drawer's state, so the open state is read
        // after a fresh layout and draw.
        assertTrue(AppRunner.waitFor(() -> {
            AppRunner.drawFrame(expo);
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5000));
        AppRunner.waitFor(() -> false, 1000);
        expo.onBackPressed();
        AlertDialog exit = AppRunner.dialog(expo.getString(R.string.exit_application), 5000);
        // On failure, the message lists the screen's visible texts.
        assertNotNull(AppRunner.visibleTexts(expo).toString(), exit);
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.waitFor(expo::isFinishing, 2000));
    }

    @Test
    public void adsRotateThroughTheScreensAdViewAndOpenTheirLink() throws Exception {
        AppRunner.startServer(null);
        MainActivity expo = AppRunner.home().get();
        ListView list = (ListView) expo.findViewById(R.id.left_drawer);
        // Position header+4 is the fifth module row, Информация in the drawer order asserted in
        // the first test.
        list.performItemClick(null, list.getHeaderViewsCount() + 4, 0);
        AppRunner.waitFor(() -> false, 500);
        ImageView ad = (ImageView) expo.findViewById(R.id.advertise_img);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(AppRunner.waitFor(() -> ad.getDrawable() != null, 3000));
        // Clicks on every poll until one click starts an activity, so the test passes once any ad
        // shown within 12 seconds opens something.
        assertTrue(AppRunner.waitFor(() -> {
            ad.performClick();
            return shadowOf(expo).getNextStartedActivity() != null;
        }, 12000));
    }
}
