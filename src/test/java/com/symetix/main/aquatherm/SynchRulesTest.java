/*
 * Checks Profile's synch with the stub leads server by reading leadsDbHelper tables back as
 * comma-joined rows. One test logs in, waits for visitors and leads to arrive, then inserts
 * unsynched leads and waits for them to be marked synched. Other tests check that a malformed
 * manager entry still lets login finish, that an error status still hands back the server's JSON
 * body, and that BarcodeDatabaseHelper works with no database file.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;

import org.junit.After;
import org.junit.Test;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Profile's synch with the leads server: what comes down, what goes up, how each is marked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SynchRulesTest {
    /**
     * Logs out only when logged in, before AppRunner.finish, so the next test starts logged out.
     */
    @After
    public void finish() throws InterruptedException {
        if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN)
            Profile.logout();
        AppRunner.finish();
    }

    /**
     * Joins each row's columns with commas, for example (1, '1000002') becomes "1,1000002". A NULL
     * column reads as null and String.join writes it as "null".
     */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = Profile.leadsDbHelper.select(sql);
        while (c.moveToNext()) {
            List<String> cols = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++)
                cols.add(c.getString(i));
            out.add(String.join(",", cols));
        }
        c.close();
        return out;
    }

    @Test
    public void visitorsAndLeadsComeDownAndUnsynchedLeadsGoUpMarkedWithTheServersTime() throws Exception {
        AppRunner.startServer();
        AppRunner.home();
        Profile.loginToServer("manager@aquatherm.example", "stand-A101", false, true);
        // Login and the download run in the background, so the test waits for both the state and
        // the one lead row.
        assertTrue(AppRunner.waitFor(() -> Profile.getLoggedInState() == LoggedInState.LOGGED_IN
                && rows("SELECT id FROM leads").size() == 1, 15000));
        assertEquals(List.of("1000001,sokolov@visitor.example,ИГОРЬ,СОКОЛОВ,1", "1000002,orlova@visitor.example,ЕЛЕНА,ОРЛОВА,2"),
                rows("SELECT uid, email, name, surname, category FROM u_fulltext ORDER BY uid"));
        assertEquals(List.of("1000001,1771000000000,1000001", "1000002,1771000100000,1000002"),
                rows("SELECT shortcode, time, barcode FROM data ORDER BY shortcode"));
        assertEquals(List.of("1,1000002,1771300000000,SynchedCell,7,31"),
                rows("SELECT synched, barcode, time, cellId, zone, manager FROM leads"));

        // Taken before the inserts, so the time written back by the synch must be at least this.
        long before = System.currentTimeMillis();
        // Both rows start with synched 0 and local times 1 and 2. The second comment holds double
        // quotes and a backslash, which the upload must carry.
        Profile.leadsDbHelper.exec("INSERT INTO leads (synched, barcode, zone, manager, shortcode, time, data, comment, cellId) "
                + "VALUES (0, '5550001', 7, 31, '', 1, '', 'стенд', '')");
        Profile.leadsDbHelper.exec("INSERT INTO leads (synched, barcode, zone, manager, shortcode, time, data, comment, cellId) "
                + "VALUES (0, '5550003', 7, 31, '', 2, '', 'стенд \"А\\101\"', '')");
        Profile.restartSynch(null);
        // Both values are "1", so the row order of this IN query does not matter.
        assertTrue(AppRunner.waitFor(() -> rows("SELECT synched FROM leads WHERE barcode IN ('5550001', '5550003')").equals(List.of("1", "1")), 15000));
        long time = Long.parseLong(rows("SELECT time FROM leads WHERE barcode = '5550001'").get(0));
        // The local time 1 must have been replaced by a time no earlier than before.
        assertTrue(time >= before);
        // Only the downloaded lead remains besides the two inserted ones, so the synch neither
        // added nor duplicated leads.
        assertEquals(List.of("1000002"), rows("SELECT barcode FROM leads WHERE barcode NOT IN ('5550001', '5550003')"));
    }

    @Test
    public void aManagerEntryWithoutItsPseudonymDoesNotStopTheLogin() throws Exception {
        File data = AppRunner.copyOfStubData();
        File accounts = new File(data, "accounts.json");
        // Puts a manager with only a name first in the managers array of the copied accounts file.
        FileUtils.writeStringToFile(accounts, FileUtils.readFileToString(accounts, "UTF-8")
                .replace("\"managers\": [", "\"managers\": [{\"name\": \"Стажёр\"}, "), "UTF-8");
        AppRunner.startServer(data.getPath());
        AppRunner.home();
        Profile.loginToServer("manager@aquatherm.example", "stand-A101", false, true);
        assertTrue(AppRunner.waitFor(() -> Profile.getLoggedInState() == LoggedInState.LOGGED_IN, 15000));
    }

    @Test
    public void anErrorStatusHandsOnTheServersErrorObject() throws Exception {
        AppRunner.startServer();
        // Initialising with a bare Activity sets the host without launching the app.
        DataSettings.init(Robolectric.buildActivity(android.app.Activity.class).get());
        // Sent without a login. The test expects the error status's JSON body to come back in key
        // anyway.
        JSONObject o = (JSONObject) JSONGetter.getJSON(DataSettings.getHost() + "tracked/UniRegUser",
                HttpReqType.GET, null, -1, -1, false).key;
        assertEquals("not logged in", o.getString("error"));
    }

    @Test
    public void withoutItsDatabaseFileABarcodeMarkedSynchedIsListedAsSynched() {
        // /dev/null is not a directory, so no database file can exist under this path.
        BarcodeDatabaseHelper helper = new BarcodeDatabaseHelper(RuntimeEnvironment.getApplication(), "/dev/null/map");
        helper.add(new Barcode(0, 0, "5550001", 7, 1L, "", "стенд"));
        helper.update(new Barcode(0, 0, "5550001", 7, 2L, "", "стенд"), true);
        // After add and then update with true, the barcode is listed once as synched for 7, the
        // value both Barcodes carry.
        assertEquals(1, helper.getAllSynched(7).size());
        assertEquals(0, helper.getAllUnsynched(7).size());
    }
}
