/*
 * Launcher activity that unpacks bundled company data, shows a splash screen with a language
 * picker, and then opens either a tabbed multi-app view or the single-app activity.
 * initContentView extracts the assets archive when its target folder is missing, then sets the
 * layout. languageSelect reveals the language box after the splash delay, and a language button
 * sets the locale and calls startApp. onResume records this activity in the inherited
 * currentPushHandler and currentActivity fields, and handlePushNotification shows a dialog on the
 * UI thread and logs an analytics event.
 */
package com.symetix.main.aquatherm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.aquatherm.activities.tabs.SampleFragmentPagerAdapter;
import com.symetix.neoapplib.data.DataSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import jnitest.neonavigation.com.jniziplib.ZipJNILib;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MainActivityTemplate {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The delay languageSelect waits before showing the language box.
     */
    private static final long SPLASH_SCREEN_DURATION = 2000; // 2 seconds

    private RelativeLayout rlUsers;
    private RelativeLayout rlLogout;
    private RelativeLayout rlLogin;

    Context context = this;

    /**
     * Language buttons set the locale and go straight into startApp; any other view id does
     * nothing here.
     */
    public void onButtonClick(View view) {
        boolean proceed = false;
        Intent intent = null;
        Log.d("BUTTON CLICK", "CLICKED");
        switch (view.getId()) {
            case R.id.button_russian:
                setupLocale(new Locale("ru"));
                startApp();
                break;

            case R.id.button_english:
                setupLocale(new Locale("en"));
                startApp();
                break;
        }
        if (proceed)
            startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PAUSE", "MAINACTIVITY PAUSED");
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentPushHandler = this;
        currentActivity = this;
        Log.d("EARLY", "RESUME");
    }

    @Override
    protected void initContentView() {

        try {
            Log.d("MY", "COPY FROM ASSETS");
            String zipname = "company.zip";
            File zip_folder=new File(DataSettings.getLocationsPath()+"aboutatomexpo");
            // Extraction runs only when the aboutatomexpo folder is missing, so later starts skip
            // it. company.zip is copied out of assets into the locations path, unzipped there by
            // the native library, and then deleted.
            if(!zip_folder.exists()) {
                InputStream assetsInput = getAssets().open(zipname);
                File dir = new File(DataSettings.getLocationsPath());
                dir.mkdirs();
                File zip_f = new File(DataSettings.getLocationsPath() + zipname);

                if (!zip_f.exists()) {
                    zip_f.createNewFile();
                }

                OutputStream os = new FileOutputStream(zip_f);

                IOUtils.copy(assetsInput, os);
                assetsInput.close();

                os.close();
                ZipJNILib.unzip(zip_f.getAbsolutePath(), DataSettings.getLocationsPath() + "aboutatomexpo");
                zip_f.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Set main layout view
        setContentView(R.layout.activity_main_multi);
        // init app bar (toolbar in this case)
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // This must come after setContentView, since the toolbar lookup only finds views in the
        // inflated layout.
        setSupportActionBar(myToolbar);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only while the splash shows with the language box visible; in
        // every other state the default handling runs.
        View splashLayout = findViewById(R.id.splash_layout);

        //restrict back button level back to give user ability to choose language


        if (splashLayout.getVisibility() == View.VISIBLE) {
            View chooseLanguageBox = findViewById(R.id.select_language);
            if (chooseLanguageBox.getVisibility() == View.VISIBLE) {
                this.finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
            return;
        }
    }

    @Override
    protected void languageSelect() {

        //show language select page
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs after SPLASH_SCREEN_DURATION; the language buttons inside this box lead to
                // startApp.
                View chooseLanguageBox = findViewById(R.id.select_language);
                chooseLanguageBox.setVisibility(View.VISIBLE);

            }
        }, SPLASH_SCREEN_DURATION);
    }


    @Override
    protected void startApp() {

        // isMultiApp comes from the template and chooses between building the tab view in place
        // and handing off to the single-app activity.
        if (isMultiApp) {

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), this));

            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(viewPager);

            // Index 1 selects the second tab as the starting one.
            TabLayout.Tab tab = tabLayout.getTabAt(1); // start tab number
            tab.select();

            View splashLayout = findViewById(R.id.splash_layout);
            View mainTabsLayout = findViewById(R.id.main_tabs_layout);

            // Hiding the splash also makes onBackPressed fall through to default handling from
            // then on.
            splashLayout.setVisibility(View.GONE);
            mainTabsLayout.setVisibility(View.VISIBLE);
        }
        else {
            Intent intent = new Intent(MainActivity.this, com.symetix.main.aquatherm.activities.MainActivity.class);
            intent.putExtra("expo_id", LOCATION_ID);
            // NEW_TASK with CLEAR_TASK replaces the current task, so pressing back in the new
            // activity does not return to this launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void handlePushNotification(String title, int msg_type, int msg_id) {
        final String notif_title=title;
        // The dialog is built on the UI thread because the notification may arrive off the main
        // thread. The title becomes the dismiss button's label, and the message is a fixed string
        // resource.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getResources().getText(R.string.pushmessage))
                        .setCancelable(false)
                        .setPositiveButton(notif_title, null)
                        .show();
                try {
                    JSONObject props = new JSONObject();
                    props.put("title", notif_title);
                    MainActivityTemplate.mixpanel.track("Use notification", props);
                } catch(JSONException e) {
                }
            }
        });
    }
}
