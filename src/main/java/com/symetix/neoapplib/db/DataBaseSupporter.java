/*
 * Wraps one SQLite database file, given by folder and name, and runs raw SQL on it. Although it
 * extends SQLiteOpenHelper, myDataBase is opened directly through SQLiteDatabase by openDataBase
 * or openOrCreateDataBase. exec, select and insert all use that field, so one of those open
 * methods must run first. close shuts that connection and then the helper's own.
 */
package com.symetix.neoapplib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseSupporter extends SQLiteOpenHelper
{
    private final String DB_PATH;
    private final String DB_NAME;

    public SQLiteDatabase myDataBase;

    public DataBaseSupporter(Context context, String db_path, String db_name)
    {
        super(context, db_path + db_name, null, 1);
        // Example: path "m/data" and name "x.db" give DB_PATH "m/data/", so the open methods use
        // "m/data/x.db".
        if (!db_path.endsWith("/"))
            db_path = db_path + "/";
        DB_PATH = db_path;
        DB_NAME = db_name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void close()
    {
        if (myDataBase != null)
            myDataBase.close();

        super.close();
    }
    public boolean isClosed()
    {
        // Returns true before any open call as well as after close.
        return myDataBase == null || !myDataBase.isOpen();
    }

    public void openDataBase() throws SQLException
    {
        String myPath = DB_PATH + DB_NAME;
        Log.d("MY", "DB PATH: " + myPath);
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public boolean checkDataBase()
    {

        SQLiteDatabase checkDB = null;

        try{
            String myPath = DB_PATH + DB_NAME;
            // A read-only open succeeds only if the file can be opened. The handle is closed
            // straight away, so this call only tests.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        }catch(SQLiteException e){

            e.printStackTrace();

        }

        if(checkDB != null){
            checkDB.close();
        }

        return checkDB != null;
    }

    public void openOrCreateDataBase(){
        String myPath = DB_PATH + DB_NAME;
        myDataBase = SQLiteDatabase.openOrCreateDatabase(myPath, null);
    }

    public void exec(String query)
    {
        Log.d("SQL", query);
        myDataBase.execSQL(query);
    }

    public SQLiteCursor select(ISqlSelectMode selectMode)
    {
        return select(selectMode.getSelectRequest());
    }
    public SQLiteCursor select(String sqlRequest)
    {
        Log.d("SQL", sqlRequest);
        // With no cursor factory, rawQuery returns an SQLiteCursor, which makes this cast hold.
        // The caller must close the cursor.
        return (SQLiteCursor)myDataBase.rawQuery(sqlRequest, null);
    }

    public void insert(String insertQuery)
    {
        myDataBase.execSQL(insertQuery);
    }

}
