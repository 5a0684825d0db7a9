package com.symetix.main.aquatherm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.symetix.main.aquatherm.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.data.PackUtils;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as a device would: the stub server behind the JVM's proxy
 * settings, mounted external storage, the launcher handing over to the expo screen, and the main
 * looper turning while background work goes on.
 */
public class AppRunner {
    private static Process server;
    private static final List<ActivityController<?>> launched = new ArrayList<>();
    private static int port;

    /** Starts stubs/server.py on a free port over dataDir (null: stubs/data) and points the proxies at it. */
    public static synchronized void startServer(String dataDir) throws Exception {
        stopServer();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/server.py", String.valueOf(port)));
        if (dataDir != null)
            cmd.add(dataDir);
        server = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
        for (String p : new String[]{"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", String.valueOf(port));
        }
        System.setProperty("http.nonProxyHosts", "");
    }

    /** A fresh copy of stubs/data, for a test that changes what the server holds. */
    public static File copyOfStubData() throws IOException {
        File data = Files.createTempDirectory("stubdata").toFile();
        FileUtils.copyDirectory(new File("stubs/data"), data);
        return data;
    }

    public static synchronized void startServer() throws Exception {
        if (server == null || !server.isAlive())
            startServer(null);
    }

    public static synchronized void stopServer() {
        if (server != null)
            server.destroy();
        server = null;
    }

    /**
     * Starts the launcher on a device with mounted storage and then the expo screen it hands over
     * to, or, with an expo id, that expo's screen instead.
     */
    public static ActivityController<com.symetix.main.aquatherm.activities.MainActivity> launch(String... expoId) {
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "robolectric-device");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (expoId.length > 0)
            next.putExtra("expo_id", expoId[0]);
        ActivityController<com.symetix.main.aquatherm.activities.MainActivity> c =
                Robolectric.buildActivity(com.symetix.main.aquatherm.activities.MainActivity.class, next);
        launched.add(c);
        return c.setup();
    }

    /**
     * Closes the screens a test launched, so their update checks stop, lets their last results
     * arrive, and stops the stub server.
     */
    public static void finish() throws InterruptedException {
        for (ActivityController<?> c : launched) {
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        launched.clear();
        waitFor(() -> false, 1000);
        stopServer();
    }

    /**
     * A launch is a new process on a device: the download flags that a test left set while its
     * check was under way start cleared, as in a new process.
     */
    private static void freshProcess() {
        try {
            for (String flag : new String[]{"isChecking", "isDownloading"}) {
                Field f = PackUtils.class.getDeclaredField(flag);
                f.setAccessible(true);
                ((AtomicBoolean) f.get(null)).set(false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the window, as a device draws frames, so that animations such as the drawer's move on. */
    public static void drawFrame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
    }

    /** Launches the expo screen and waits for its drawer home. */
    public static ActivityController<com.symetix.main.aquatherm.activities.MainActivity> home() throws InterruptedException {
        ActivityController<com.symetix.main.aquatherm.activities.MainActivity> c = launch();
        if (!waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("drawer") != null, 60000))
            throw new AssertionError("no home screen: " + visibleTexts(c.get()));
        waitFor(() -> false, 300);
        return c;
    }

    /** Opens the drawer's module of that name and returns the screen it shows. */
    public static Fragment openModule(com.symetix.main.aquatherm.activities.MainActivity expo, String name) throws InterruptedException {
        ListView list = (ListView) expo.findViewById(R.id.left_drawer);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString().equals(name)) {
                list.performItemClick(null, i, 0);
                waitFor(() -> false, 500);
                return current(expo);
            }
        throw new AssertionError("no module " + name);
    }

    /** The screen shown in the drawer's content frame. */
    public static Fragment current(com.symetix.main.aquatherm.activities.MainActivity expo) {
        return expo.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The WebView of the page now on top. */
    public static WebView page(com.symetix.main.aquatherm.activities.MainActivity expo) throws InterruptedException {
        waitFor(() -> current(expo) instanceof WebviewFragment, 3000);
        View v = current(expo).getView();
        if (v instanceof ViewPager) {
            ViewPager pager = (ViewPager) v;
            for (int i = 0; i < pager.getChildCount(); i++)
                if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                    return (WebView) pager.getChildAt(i);
        }
        return (WebView) v;
    }

    /** The texts of a list's rows, each row's shown texts joined by " | ". */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            row.measure(0, 0);
            List<String> texts = new ArrayList<>();
            collectRow(row, texts);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    private static void collectRow(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && !(v instanceof android.widget.CheckBox) && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectRow(((ViewGroup) v).getChildAt(i), out);
    }

    /** The dialog in front once it shows the message, or null at timeout. */
    public static AlertDialog dialog(String message, long timeoutMs) throws InterruptedException {
        AlertDialog[] found = {null};
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && message.equals(shadowOf((AlertDialog) d).getMessage().toString()))
                found[0] = (AlertDialog) d;
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    /** Turns the main looper, letting real time pass for background work, until done or timeout. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The texts shown: the window's views, then the dialog in front, if any. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof WebView)
            out.add("[page " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        png.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
