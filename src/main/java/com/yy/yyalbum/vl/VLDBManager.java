/*
 * Keeps a map from a name to an open SQLite database. openDatabase first closes any handle already
 * held under that name, then builds a SQLiteOpenHelper for "<name>.db" that passes create, upgrade
 * and open events to the given VLDBConfig, and caches the writable handle it returns. getDatabase
 * returns the cached handle or null, and closeDatabase closes it and drops it from the map.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class VLDBManager{

    /**
     * Callbacks for one database: dbVersion sets the schema version, and dbUpgrade is called once
     * for each version step, not once per upgrade.
     */
    public interface VLDBConfig{
        public void dbCreate(SQLiteDatabase db);
        public void dbUpgrade(SQLiteDatabase db, int ver);
        public void dbOpen(SQLiteDatabase db);
        public int  dbVersion();
    };

    protected Context mContext;
    protected HashMap<String, SQLiteDatabase> mDatabases;

    public VLDBManager(Context context)
    {
        mContext = context;
        mDatabases = new HashMap<String, SQLiteDatabase>();
    }

    public SQLiteDatabase getDatabase(String name)
    {
        SQLiteDatabase db;
        db = mDatabases.get(name);
        return db;
    }

    public void closeDatabase(String name){
        SQLiteDatabase db;
        db = mDatabases.get(name);
        if(db!=null)
        {
            db.close();
            mDatabases.remove(name);
        }
    }
    
    public SQLiteDatabase openDatabase(String name,final VLDBConfig dbConfig)
    {
        SQLiteDatabase db;
        // Reopening a name closes the old handle first, so the map holds one connection per name.
        db = getDatabase(name);
        if(db!=null){
            closeDatabase(name);
        }

        String dbName =  name + ".db";
        final int dbVersion = dbConfig.dbVersion();
        SQLiteOpenHelper helper = new SQLiteOpenHelper(mContext, dbName, null, dbVersion){

            @Override
            public void onCreate(SQLiteDatabase db) {
                dbConfig.dbCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Example: oldVersion 2 and newVersion 5 call dbUpgrade with 3, 4 and 5, in that
                // order.
                for(int v = oldVersion+1;v<=newVersion;v++)
                {
                    dbConfig.dbUpgrade(db, v);
                }
            }

            @Override
            public void onOpen(SQLiteDatabase db){
                dbConfig.dbOpen(db);
            }
        };

        // getWritableDatabase runs onCreate or onUpgrade as needed, then onOpen, before it returns
        // the handle.
        db = helper.getWritableDatabase();

        mDatabases.put(name, db);

        return db;
    }
    
    
}
