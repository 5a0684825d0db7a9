/*
 * Stores scanned barcodes as rows of a SQLite table, split by zone and marked synched or not, with
 * an in-memory list as a fallback. The constructor opens the database through the shared static
 * DataBaseSupporter and creates the leads table and its indexes. If any of those steps throws,
 * dbHelper is left null and the add, update and read methods work on mBarcodes instead. Callers
 * add a barcode as unsynched and later mark it through update. They read barcodes back by zone as
 * synched or unsynched lists, as a count, as the newest synched time, or by barcode text. Values
 * are built into the SQL text, with quotes doubled by escape.
 */
package com.symetix.neoapplib.db;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.data.DataSettings;

import java.util.ArrayList;
import java.util.Iterator;

public class BarcodeDatabaseHelper
{
    /**
     * Shared by all instances, so every instance works on the database that was opened last.
     */
    public static DataBaseSupporter dbHelper = null;

    /**
     * Used only while dbHelper is null; once a database is open, nothing is added to it or read
     * from it.
     */
    ArrayList<Barcode> mBarcodes;

    public BarcodeDatabaseHelper(Context ctxt, String currentMapDir)
    {
        try {
            // Closes the earlier connection before replacing it, so the old database is not left
            // open.
            if (dbHelper != null)
                dbHelper.close();

            dbHelper = new DataBaseSupporter(
                    ctxt,
                    currentMapDir + "/data/",
                    DataSettings.getDbLocalsName());
            dbHelper.openOrCreateDataBase();

            dbHelper.exec("create table if not exists leads (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "synched INTEGER," +
                    "barcode TEXT," +
                    "zone INTEGER," +
                    "time INTEGER," +
                    "data TEXT," +
                    "comment TEXT" +
                    ")"
            );

            dbHelper.exec("create index if not exists lead_barcode_index ON leads (barcode)");
            dbHelper.exec("create index if not exists lead_zone_index ON leads (zone)");

        }
        catch (Exception e)
        {
            // Null marks the fallback mode, and each data method checks for it first.
            dbHelper = null;
            e.printStackTrace();
        }

        // The list is created on both paths, so the fallback code never sees a null list.
        mBarcodes = new ArrayList<Barcode>();
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escape(Object value)
    {
        return String.valueOf(value).replace("'", "''");
    }

    public void open()
    {
        if (dbHelper != null)
            dbHelper.openOrCreateDataBase();
    }

    public void close()
    {
        if (dbHelper != null)
            dbHelper.close();
    }

    public void add(Barcode b)
    {
        if (dbHelper != null) {
            // New rows always start with synched 0, so getAllUnsynched returns them until update
            // marks them. Text fields are quoted and escaped; time and zone go in as bare numbers.
            dbHelper.exec(
                    "INSERT INTO leads (barcode, comment, data, time, zone, synched) VALUES " +
                            "('" + escape(b.getBarcode()) + "', " +
                            "'" + escape(b.getComment()) + "', " +
                            "'" + escape(b.getData()) + "'," +
                            b.getTime() + ", " +
                            b.getZone() + ", " +
                            "0)"
            );
        }
        else
            mBarcodes.add(b);
    }

    public void update(Barcode b, boolean synched)
    {
        if (dbHelper == null) {

            // In memory the first entry with equal barcode text is changed in place; if no entry
            // matches, the call does nothing.
            for (Barcode bc : mBarcodes)
                if (bc.getBarcode().equals(b.getBarcode())) {
                    bc.setSynched(synched ? 1 : 0);
                    bc.setData(b.getData());
                    bc.setTime(b.getTime());
                    bc.setZone(b.getZone());
                    bc.setComment(b.getComment());
                    Log.d("MY", "BARCODE " + b.getBarcode() + " was updated");
                    return;
                }
            return;

        }

        // synched is stored as 1 or 0 in both modes.
        String farg = "0";
        if (synched)
            farg = "1";


        // Rows are matched on barcode and zone together, so zone is not changed here and every row
        // with that pair is updated.
        dbHelper.exec(
                "UPDATE leads SET " +
                        "synched=" + farg + ", " +
                        "data='" + escape(b.getData()) + "', " +
                        "time=" + b.getTime() + ", " +
                        "comment = '" + escape(b.getComment()) + "' " +
                        "WHERE " +
                        "barcode = '" + escape(b.getBarcode()) + "' AND " +
                        "zone = " + b.getZone() + ""
        );
    }

    public int getAllCount(long activeZone)
    {
        int ret = 0;
        if (dbHelper != null) {
            Log.d("MY", "FROM DB SYNCHED");
            // COUNT(*) always yields one row, so no match gives 0. Without a database the method
            // returns 0 and mBarcodes is not counted.
            SQLiteCursor c = dbHelper.select("SELECT COUNT(*) FROM leads WHERE zone = " + activeZone);
            if (c.moveToFirst())
                ret = c.getInt(0);
            c.close();
        }

        return ret;
    }

    public ArrayList<Barcode> getAllSynched(long activeZone)
    {
        ArrayList<Barcode> ret = new ArrayList<Barcode>();

        if (dbHelper != null) {
            Log.d("MY", "FROM DB SYNCHED");
            // Any non-zero synched value counts as synched. Rows come newest first by time, with
            // id breaking ties.
            SQLiteCursor c = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE synched <> 0 AND zone = " + activeZone + " ORDER BY time DESC, id");
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(0);
                    int synched = c.getInt(1);
                    String barcode = c.getString(2);
                    long zone = c.getLong(3);
                    Long time = c.getLong(4);
                    String data = c.getString(5);
                    String comment = c.getString(6);

                    // Each row becomes a new Barcode, so changes to it reach the table only when
                    // it is passed to update.
                    ret.add(new Barcode(id, synched, barcode, zone, time, data, comment));
                } while (c.moveToNext());
            }
            c.close();
        } else
            for (Barcode b : mBarcodes)
                if (b.getSynched() > 0 && b.getZone() == activeZone)
                    ret.add(b);

        return ret;
    }

    public ArrayList<Barcode> getAllUnsynched(long activeZone)
    {
        ArrayList<Barcode> ret = new ArrayList<Barcode>();
        if (dbHelper != null)
        {
            Log.d("MY", "FROM DB UNSYNCHED");
            // Uses the same ordering as getAllSynched, limited to rows still marked 0.
            SQLiteCursor c = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE synched = 0 AND zone = " + activeZone + " ORDER BY time DESC, id");
            if (c.moveToFirst())
            {
                do{
                    int id = c.getInt(0);
                    int synched = c.getInt(1);
                    String barcode = c.getString(2);
                    long zone = c.getLong(3);
                    Long time = c.getLong(4);
                    String data = c.getString(5);
                    String comment = c.getString(6);

                    ret.add(new Barcode(id, synched, barcode, zone, time, data, comment));
                } while (c.moveToNext());
            }
            c.close();
        }
        else
            for (Barcode b:mBarcodes)
                if (b.getSynched() == 0 && b.getZone() == activeZone)
                    ret.add(b);

        return ret;
    }

    public long getLatestSynchTime(long activeZone)
    {
        long ret = 0;
        if (dbHelper != null)
        {
            Log.d("MY", "Latest synch");
            // The first row of the newest-first ordering holds the latest time. If the zone has no
            // synched row, ret stays 0.
            SQLiteCursor c = dbHelper.select("SELECT time FROM leads WHERE synched <> 0 AND zone = " + activeZone + " ORDER BY time DESC, id LIMIT 1");
            if (c.moveToFirst())
            {
                long t = c.getLong(0);
                Log.d("MY", "GOT: " + t);
                ret = t;
            }
            c.close();
        }
        else
            for (Barcode b:getAllSynched(activeZone))
                if (b.getTime() > ret)
                    ret = b.getTime();

        return ret;
    }

    public Barcode getByBarcode(String barcode, long activeZone)
    {
        if (dbHelper == null) {
            // On this path activeZone is not used, and the stored object is returned.
            for (Barcode b : mBarcodes)
                if (b.getBarcode().equals(barcode))
                    return b;
            return null;
        }

        // Only the first matching row is read, and the cursor is closed on both branches before
        // returning.
        SQLiteCursor c = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE barcode = '" + escape(barcode) + "' AND zone = "+ activeZone);
        if (c.moveToFirst())
        {
                int id = c.getInt(0);
                int synched = c.getInt(1);
                String bcode = c.getString(2);
                long zone = c.getLong(3);
                Long time = c.getLong(4);
                String data = c.getString(5);
                String comment = c.getString(6);

                Barcode ret = new Barcode(id, synched, bcode, zone, time, data, comment);

                c.close();
                return ret;
        }
        else {
            c.close();
            return null;
        }
    }
}
