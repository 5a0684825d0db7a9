package com.symetix.main.aquatherm;

import android.app.Activity;

import com.symetix.main.MainActivityTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start on its Robolectric host (README: the start command): the stub server, the
 * launcher, the expo screen through start-up; prints the screen's texts and saves target/start.png.
 * With -Dopen=NAME it then opens the drawer's module of that name. Not one of the tests; run with
 * -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppRunner.startServer();
        com.symetix.main.aquatherm.activities.MainActivity expo = AppRunner.launch().get();
        System.out.println("START: launcher handed over to " + expo.getClass().getName()
                + " with expo_id " + expo.getIntent().getStringExtra("expo_id"));
        System.out.println("START: splash " + (expo.getSupportFragmentManager().findFragmentByTag("splash") != null ? "shown" : "missing"));
        AppRunner.waitFor(() -> expo.getSupportFragmentManager().findFragmentByTag("drawer") != null, 90000);
        AppRunner.waitFor(() -> false, 1000);
        String open = System.getProperty("open");
        if (open != null) {
            AppRunner.openModule(expo, open);
            AppRunner.waitFor(() -> false, 3000);
        }
        Activity shown = MainActivityTemplate.currentActivity;
        System.out.println("START: screen " + shown.getClass().getName());
        for (String t : AppRunner.visibleTexts(shown))
            System.out.println("START: text: " + t);
        AppRunner.screenshot(shown, new File("target/start.png"));
        System.out.println("START: picture in target/start.png");
        AppRunner.stopServer();
    }
}
