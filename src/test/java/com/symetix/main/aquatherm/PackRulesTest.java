/*
 * Tests PackUtils' timestamp comparison and its unpacking of a pack zip into a folder under the
 * locations path. Before each test DataSettings is set up with a bare activity, and its locations
 * path is stored. zip() writes a one-entry archive named after the pack with an .mp3 extension,
 * which the PackUtils calls pick up by that pack name.
 */
package com.symetix.main.aquatherm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.PackUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the download and the unpacking rest on. */
@RunWith(RobolectricTestRunner.class)
public class PackRulesTest {
    /**
     * The tests append pack names straight onto this path, so they rely on it ending with a
     * separator.
     */
    private String locations;

    @Before
    public void init() {
        DataSettings.init(Robolectric.buildActivity(android.app.Activity.class).get());
        locations = DataSettings.getLocationsPath();
    }

    /**
     * Parent folders are created because the locations folder may not exist yet. The
     * try-with-resources block closes the stream so the archive is complete on disk before
     * PackUtils reads it.
     */
    private File zip(String name, String entry) throws Exception {
        File f = new File(locations + name + ".mp3");
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write("x".getBytes());
        }
        return f;
    }

    @Test
    public void thePacksTimestampIsItsTimerOrAWaitingZipIfNewer() throws Exception {
        assertEquals(0, PackUtils.getcurrenttimestamp("x1"));
        FileUtils.writeStringToFile(new File(locations + "x1/bin/TIMER"), "5000", "UTF-8");
        assertEquals(0, PackUtils.checktimestamp("x1", "5000"));
        assertEquals(1, PackUtils.checktimestamp("x1", "6000"));
        assertEquals(-1, PackUtils.checktimestamp("x1", "1"));
        assertEquals(2, PackUtils.checktimestamp("x1", "not a number"));
        File z = zip("x1", "data/a");
        z.setLastModified(9000);
        assertEquals(9000, PackUtils.getcurrenttimestamp("x1"));
    }

    @Test
    public void unpackingExtractsThePackAndDeletesTheZip() throws Exception {
        File z = zip("x2", "data/db.ru");
        assertTrue(PackUtils.unzippackByUID("x2"));
        assertTrue(new File(locations + "x2/data/db.ru").exists());
        assertFalse(z.exists());
        assertFalse(PackUtils.unzippackByUID("x2"));
    }

    @Test
    public void aPackWithEntriesOutsideItsFolderIsRefused() throws Exception {
        File z = zip("x3", "../escaped.txt");
        assertFalse(PackUtils.unzippackByUID("x3"));
        assertFalse(new File(locations + "escaped.txt").exists());
        assertFalse(z.exists());
    }
}
