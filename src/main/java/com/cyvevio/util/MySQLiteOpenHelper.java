/*
 * Creates and opens the local SQLite database that holds the suggestion table used for search
 * suggestions. onCreate builds the table when the database file is first made. onUpgrade drops and
 * rebuilds it, losing all stored rows, when DB_VERSION goes up.
 */
package com.cyvevio.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
    static final String DB = "sqlite_cyvevio.db";
    /**
     * Raising this value runs onUpgrade on databases that already exist.
     */
    static final int DB_VERSION = 1;

    public MySQLiteOpenHelper(Context c) {
        super(c, DB, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // テーブル作成
        String sql = "create table suggestion(";
        // Because id is an INTEGER PRIMARY KEY, SQLite assigns it when an insert leaves it out.
        sql += "id integer primary key,";
        sql += "type integer,";
        sql += "suggestion text,";
        sql += "brand text,";
        sql += "model_id integer,";
        sql += "brand_name text,";
        sql += "model_name text,";
        sql += "ref_name text,";
        sql += "brand_hira text,";
        sql += "model_hira text,";
        sql += "lang text,";
        sql += "priority integer,";
        sql += "updatedate text";
        sql += ");";
        db.execSQL(sql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table suggestion;");
        onCreate(db);
    }

}
