/*
 * Checks the two ways the launcher starts. With storage present, it hands over to the expo screen
 * for one expo id, and that screen shows its splash fragment. With external storage removed, the
 * launcher shows the insert-card dialog and still goes through pause, stop and destroy. Only the
 * first test needs AppRunner's server; the second builds the activity directly.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @After
    public void finish() throws InterruptedException {
        AppRunner.finish();
    }

    @Test
    public void launcherHandsOverToTheExpoScreenWithItsSplash() throws Exception {
        AppRunner.startServer();
        com.symetix.main.aquatherm.activities.MainActivity expo = AppRunner.launch().get();
        assertEquals("4IIWASTSLR", expo.getIntent().getStringExtra("expo_id"));
        assertNotNull(expo.getSupportFragmentManager().findFragmentByTag("splash"));
    }

    @Test
    public void withoutStorageTheLauncherAsksForACard() {
        // Storage is marked removed before the activity is built, so its setup finds no card and
        // shows the dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(c.get().getString(R.string.insertcard), ((TextView) d.findViewById(R.id.tv_dialog_1)).getText().toString());
        // Tearing the activity down while the dialog is showing must still end with it destroyed.
        c.pause().stop().destroy();
        assertTrue(c.get().isDestroyed());
    }
}
