/*
 * Tests GCM registration and the display of push messages. subscriptions() counts the stub
 * server's logged subscribe requests for device "device-7", and gcmPrefs() reads the preferences
 * holding the registration id and app version. push() hands a message intent directly to
 * GCMIntentService. The tests check whether the message then shows as a dialog in MainActivity or
 * as a notification once the activity counts as paused.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Button;

import com.google.android.gcm.GCMBaseIntentService;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.nkt.GCMIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    @After
    public void finish() throws InterruptedException {
        AppRunner.finish();
    }

    /**
     * Counts matching lines across the whole log file, so each assertion compares against the
     * total from every launch so far in the test.
     */
    private static long subscriptions() throws Exception {
        return Files.readAllLines(new File("target/stub-server.log").toPath()).stream()
                .filter(l -> l.contains("/profile/subscribe/device-7")).count();
    }

    private static SharedPreferences gcmPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivityTemplate", Context.MODE_PRIVATE);
    }

    @Test
    public void theAppRegistersOncePerVersion() throws Exception {
        AppRunner.startServer();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        AppRunner.launch();
        assertTrue(AppRunner.waitFor(() -> gcmPrefs().contains("registration_id"), 10000));
        assertEquals("reg-YOUR_GCM_SENDER_ID-device-7", gcmPrefs().getString("registration_id", null));
        assertEquals(142, gcmPrefs().getInt("appVersion", 0));
        assertEquals(1, subscriptions());
        AppRunner.launch();
        AppRunner.waitFor(() -> false, 2000);
        assertEquals(1, subscriptions());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 143;
        AppRunner.launch();
        assertTrue(AppRunner.waitFor(() -> gcmPrefs().getInt("appVersion", 0) == 143, 10000));
        assertEquals(2, subscriptions());
    }

    /**
     * startCommand runs the service's intent handling for the "message" extra. The following 1 s
     * wait, whose condition is never true, lets any dialog or notification it posts appear.
     */
    private static void push(String message) throws InterruptedException {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", message);
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().startCommand(0, 1);
        AppRunner.waitFor(() -> false, 1000);
    }

    @Test
    public void aMessageShowsInTheScreenInFrontOrAsANotification() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        push("{\"alert\":\"Открытие в 10:00\",\"type\":0,\"id\":5}");
        AlertDialog shown = AppRunner.dialog(expo.getString(R.string.pushmessage), 3000);
        assertNotNull(shown);
        assertEquals("Открытие в 10:00", ((Button) shown.getButton(AlertDialog.BUTTON_POSITIVE)).getText().toString());
        shown.dismiss();

        push("{\"title\":\"\",\"alert\":\"\"}");
        push("not json");
        assertTrue(ShadowDialog.getLatestDialog() == shown);

        // Once the activity is reported paused, a message with only a title goes to notification
        // id 11 with that title and without the ongoing flag, and no dialog appears.
        MainActivityTemplate.activityPaused();
        push("{\"title\":\"Программа изменилась\"}");
        NotificationManager nm = (NotificationManager) expo.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(11);
        assertEquals("Программа изменилась", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(ShadowDialog.getLatestDialog() == shown);
    }

    @Test
    public void aMessageThatLaunchedTheAppShowsOnce() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        Intent intent = new Intent(expo, com.symetix.main.aquatherm.MainActivity.class).putExtra("PushMessage", "Открытие в 10:00");
        ActivityController<com.symetix.main.aquatherm.MainActivity> launcher =
                Robolectric.buildActivity(com.symetix.main.aquatherm.MainActivity.class, intent).setup();
        AlertDialog shown = AppRunner.dialog(expo.getString(R.string.pushmessage), 3000);
        assertNotNull(shown);
        launcher.pause().resume();
        AppRunner.waitFor(() -> false, 500);
        assertTrue(ShadowDialog.getLatestDialog() == shown);
        launcher.pause().stop().destroy();
    }
}
