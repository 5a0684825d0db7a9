/*
 * Drives the cabinet screen end to end under Robolectric, against the server that AppRunner
 * starts. It covers menu navigation, login and logout, login errors, and the visitor-scanning
 * flow. Each test opens the home activity and reaches the cabinet list through cabinet(). login()
 * then fills the LoginActivity form by child position, and loggedInCabinet() hands its result back
 * to the main activity the way Android does after a started activity returns. The loginIntent
 * field carries the started intent from login() to that result delivery, so login() must run
 * first.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.symetix.main.aquatherm.activities.LoginActivity;
import com.symetix.main.aquatherm.activities.MainActivity;
import com.symetix.main.aquatherm.activities.fragments.CabinetFragment;
import com.symetix.main.aquatherm.activities.fragments.CatalogFragment;
import com.symetix.main.aquatherm.activities.fragments.FavoritesFragment;
import com.symetix.main.aquatherm.activities.fragments.ScanFragment;
import com.symetix.main.aquatherm.activities.fragments.SearchFragment;
import com.symetix.main.aquatherm.activities.fragments.UsersFragment;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CabinetTest {
    /**
     * One account is used for every login, so in the wrong-credentials test only the password
     * decides the outcome.
     */
    private static final String EMAIL = "manager@aquatherm.example";
    /**
     * The intent the cabinet started for the login screen. login() saves it so that
     * loggedInCabinet() can answer that same request with receiveResult.
     */
    private Intent loginIntent;

    @After
    public void finish() throws InterruptedException {
        // Logout is called only when a session is open, so tests that never log in, or whose
        // logout already ran, end without it.
        if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN)
            Profile.logout();
        AppRunner.finish();
    }

    private static ListView cabinet(MainActivity expo) throws InterruptedException {
        // Opens the home module by its menu label and clicks its cabinet entry. It then waits up
        // to 3000 ms for CabinetFragment to become current before returning its list view.
        AppRunner.openModule(expo, "Главная").getView().findViewById(R.id.text_cabinet).performClick();
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof CabinetFragment, 3000);
        return (ListView) AppRunner.current(expo).getView().findViewById(R.id.list);
    }

    /** Fills in the login screen that the cabinet opened and sends it. */
    private ActivityController<LoginActivity> login(MainActivity expo, ListView cabinet, String email, String pass) {
        // While logged out the rows are blank, login, blank, favorites, so position 1 is the login
        // row. Clicking it starts LoginActivity, which Robolectric records on the main activity
        // instead of launching.
        cabinet.performItemClick(null, 1, 0);
        loginIntent = shadowOf(expo).getNextStartedActivity();
        // The login activity is built by hand from the recorded intent. setup() takes it through
        // create, start and resume so its form exists.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        // The form is read by position under the content root: 0 email, 1 password, 2 a checkbox,
        // 3 the submit control, and 4 the error text that loginError reads.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(email);
        ((EditText) form.getChildAt(1)).setText(pass);
        ((CheckBox) form.getChildAt(2)).setChecked(true);
        // The submit is answered asynchronously. Callers wait on the controller's activity either
        // to finish or to show the error text.
        form.getChildAt(3).performClick();
        return c;
    }

    private static TextView loginError(LoginActivity login) {
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // Child 4 of the same form that login() fills is the text view where a rejected login
        // shows its message.
        return (TextView) form.getChildAt(4);
    }

    private ListView loggedInCabinet(MainActivity expo) throws InterruptedException {
        // Logs in with the valid password and replays the login result into MainActivity. It
        // returns the same cabinet list view, which then shows the logged-in rows.
        ListView cabinet = cabinet(expo);
        ActivityController<LoginActivity> c = login(expo, cabinet, EMAIL, "stand-A101");
        // Allows up to 15 s for the server round trip. The login activity finishing is the sign
        // that the credentials were accepted.
        assertTrue(AppRunner.waitFor(() -> c.get().isFinishing(), 15000));
        Intent result = shadowOf(c.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // receiveResult matches the request by the intent saved in login() and delivers RESULT_OK
        // with the login activity's result intent to MainActivity.
        shadowOf(expo).receiveResult(loginIntent, Activity.RESULT_OK, result);
        // waitFor with a condition that is never true acts as a fixed 300 ms pause, here letting
        // the cabinet rebuild its rows.
        AppRunner.waitFor(() -> false, 300);
        return cabinet;
    }

    @Test
    public void theMainMenuOpensTheScreens() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        Fragment menu = AppRunner.openModule(expo, "Главная");
        // Each pair holds a menu view id and the fragment class its click must bring forward.
        Object[][] buttons = {{R.id.text_catalog, CatalogFragment.class}, {R.id.text_cabinet, CabinetFragment.class},
                {R.id.text_search, SearchFragment.class}};
        // Each entry is clicked from the home module, checked by the class of the current
        // fragment, and backed out of. The menu is looked up again after back, so the next click
        // goes to the fragment now shown.
        for (Object[] b : buttons) {
            menu.getView().findViewById((Integer) b[0]).performClick();
            AppRunner.waitFor(() -> false, 300);
            assertEquals(b[1], AppRunner.current(expo).getClass());
            expo.onBackPressed();
            AppRunner.waitFor(() -> false, 300);
            menu = AppRunner.current(expo);
        }
    }

    @Test
    public void loginWithGoodCredentialsChangesTheCabinetAndLogoutChangesItBack() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        // Logged out, the cabinet shows exactly four rows, with the login row at position 1.
        assertEquals(List.of("", "Вход", "", "Избранные"), AppRunner.rows(cabinet(expo)));
        // Back returns to the home module so that loggedInCabinet can open the cabinet again from
        // its menu.
        expo.onBackPressed();
        ListView cabinet = loggedInCabinet(expo);
        assertEquals(LoggedInState.LOGGED_IN, Profile.getLoggedInState());
        // No log message may contain the password that loggedInCabinet sent.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("stand-A101")));
        // Once logged in, position 1 becomes the logout row and two rows follow favorites, at
        // positions 4 and 5. The scanning test opens position 5.
        assertEquals(List.of("", "Выход", "", "Избранные", "Лиды", "Сканирование посетителей"), AppRunner.rows(cabinet));
        // Position 3 opens the favorites screen. Back then returns to the cabinet, whose list view
        // is looked up again from the current fragment.
        cabinet.performItemClick(null, 3, 0);
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof FavoritesFragment, 3000);
        expo.onBackPressed();
        AppRunner.waitFor(() -> false, 300);
        ListView again = (ListView) AppRunner.current(expo).getView().findViewById(R.id.list);
        // Clicking position 1, now the logout row, must within 10 s leave Profile not logged in
        // and put the login row back in the list.
        again.performItemClick(null, 1, 0);
        assertTrue(AppRunner.waitFor(() -> Profile.getLoggedInState() == LoggedInState.NOT_LOGGED_IN
                && AppRunner.rows(again).contains("Вход"), 10000));
    }

    @Test
    public void wrongCredentialsShowTheErrorAndAnEmptyFieldSendsNothing() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        ListView cabinet = cabinet(expo);
        // Sends the same email with a wrong password. Within 15 s the error view must show the
        // invalid-credentials string, and the login activity must stay open.
        ActivityController<LoginActivity> wrong = login(expo, cabinet, EMAIL, "guess");
        String expected = expo.getString(R.string.profile_invalid_credentials);
        assertTrue(AppRunner.waitFor(() -> expected.equals(loginError(wrong.get()).getText().toString()), 15000));
        assertTrue(!wrong.get().isFinishing());

        // A second login activity gets an empty password. After a 1 s pause, the password field
        // must carry the login_empty error and no session may be open.
        ActivityController<LoginActivity> empty = login(expo, cabinet, EMAIL, "");
        AppRunner.waitFor(() -> false, 1000);
        // The form is reached through the error view's parent, which is the same layout that
        // login() filled.
        LinearLayout form = (LinearLayout) loginError(empty.get()).getParent();
        assertEquals(expo.getString(R.string.login_empty), ((EditText) form.getChildAt(1)).getError().toString());
        assertEquals(LoggedInState.NOT_LOGGED_IN, Profile.getLoggedInState());
    }

    /** A camera preview frame (NV21) showing the code as a barcode. */
    private static byte[] frame(String code, int w, int h) {
        // Encodes the code as a Code 128 matrix, asked for 40 px narrower than the frame and half
        // its height; for a 640 x 480 preview that is 600 x 240.
        BitMatrix m = new Code128Writer().encode(code, BarcodeFormat.CODE_128, w - 40, h / 2);
        // An NV21 frame is a w*h luminance plane followed by w*h/2 bytes of interleaved chroma, so
        // 640 x 480 needs 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // The matrix is placed 20 px from the left and h/4 from the top. Bar pixels get
                // luminance 0 and every other pixel gets 255.
                int mx = x - 20, my = y - h / 4;
                boolean black = mx >= 0 && mx < m.getWidth() && my >= 0 && my < m.getHeight() && m.get(mx, my);
                nv21[y * w + x] = (byte) (black ? 0 : 255);
            }
        // Every chroma byte is set to 128, the neutral value, so the frame carries no colour and
        // only the luminance plane forms the barcode.
        for (int i = w * h; i < nv21.length; i++)
            nv21[i] = (byte) 128;
        return nv21;
    }

    private static List<String> visitors(MainActivity expo) {
        // The visitors screen's root holds the scan button at child 0 and the visitor list at
        // child 1. This returns that list's row texts.
        return AppRunner.rows((ListView) ((android.view.ViewGroup) AppRunner.current(expo).getView()).getChildAt(1));
    }

    @Test
    public void aScannedVisitorShowsInTheListAndReachesTheServer() throws Exception {
        AppRunner.startServer();
        MainActivity expo = AppRunner.home().get();
        ListView cabinet = loggedInCabinet(expo);
        // Position 5 of the logged-in cabinet opens the visitors screen. The single visitor
        // already known to the server must load and be marked as sent within 15 s.
        cabinet.performItemClick(null, 5, 0);
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof UsersFragment, 3000);
        assertTrue(AppRunner.waitFor(() -> visitors(expo).equals(List.of("ЕЛЕНА ОРЛОВА (отправлен)")), 15000));

        // Camera permission is denied at the application level before the scan button is pressed,
        // so ScanFragment has to request it.
        shadowOf(expo.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ((Button) ((android.view.ViewGroup) AppRunner.current(expo).getView()).getChildAt(0)).performClick();
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof ScanFragment, 3000);
        // The second permission in the request must be external-storage write. The request is then
        // answered by calling onRequestPermissionsResult directly, with the camera denied.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(expo).getLastRequestedPermission().requestedPermissions[1]);
        expo.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(expo.getString(R.string.cameradenied), ShadowToast.getTextOfLatestToast());
        // ScanFragment's private camera field is read by reflection, and it must still be null
        // after the denial.
        java.lang.reflect.Field cameraField = ScanFragment.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        assertEquals(null, cameraField.get(AppRunner.current(expo)));

        // Both permissions are granted in the shadow and the result is delivered again with both
        // granted. The fragment must then show its granted toast, open the camera and start the
        // preview.
        shadowOf(expo.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        expo.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(expo.getString(R.string.permissionsgranted), ShadowToast.getTextOfLatestToast());
        Camera camera = (Camera) cameraField.get(AppRunner.current(expo));
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A synthetic frame at the camera's own preview size goes through the preview callback.
        // The decoded code must come back as the latest toast.
        shadowOf(camera).invokePreviewCallback(frame("1000001", size.width, size.height));
        assertEquals("1000001", ShadowToast.getTextOfLatestToast());

        expo.onBackPressed();
        AppRunner.waitFor(() -> AppRunner.current(expo) instanceof UsersFragment, 3000);
        // Back on the visitors screen, the scanned visitor must appear first of two rows within 15
        // s.
        assertTrue(AppRunner.waitFor(() -> visitors(expo).size() == 2 && visitors(expo).get(0).startsWith("ИГОРЬ СОКОЛОВ"), 15000));
        String[] lead = new String[3];
        // Polls the local leads table until the row for this barcode has synched set to 1. Its
        // three columns are copied into the lead array, which the lambda can write because only
        // the array reference is final.
        assertTrue(AppRunner.waitFor(() -> {
            Cursor c = Profile.leadsDbHelper.select("SELECT synched, manager, shortcode FROM leads WHERE barcode = '1000001'");
            boolean sent = c.moveToFirst() && c.getInt(0) == 1;
            if (sent)
                for (int i = 0; i < 3; i++)
                    lead[i] = c.getString(i);
            c.close();
            return sent;
        }, 15000));
        assertEquals("31", lead[1]);
        assertEquals("1000001", lead[2]);
        // Leaving the visitors screen and reopening it through cabinet position 5 must list both
        // visitors as sent, with the scanned one first.
        expo.onBackPressed();
        AppRunner.waitFor(() -> false, 300);
        ((ListView) AppRunner.current(expo).getView().findViewById(R.id.list)).performItemClick(null, 5, 0);
        AppRunner.waitFor(() -> false, 300);
        assertEquals(List.of("ИГОРЬ СОКОЛОВ (отправлен)", "ЕЛЕНА ОРЛОВА (отправлен)"), visitors(expo));
    }
}
