/*
 * Opens a named SQLite database at schema version 3 and defines its tables. A new database gets
 * tBookmark, tSimple, tIconData and tPush, and tSimple is seeded with an iconVersion row of 0. An
 * upgrade from version 1 or 2 rebuilds only tIconData, so its rows are lost while the other tables
 * keep theirs.
 */
package com.pelmelor.core.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases when they
     * are next opened.
     */
    static final int DATABASE_VERSION = 3;

    public DBHelper(String databaseName, Context context) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBookmark(db);
        createSimple(db);
        createIconData(db);
        createPush(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only an upgrade to version 3 from 1 or 2 does anything; any other pair of versions
        // leaves the schema as it is.
        if (newVersion == DATABASE_VERSION) {

            if (oldVersion == 2) {
                // The table must be dropped before it is recreated, since create table fails if it
                // already exists.
                dropIconData(db);
                createIconData(db);
            } else if (oldVersion == 1) {
                dropIconData(db);
                createIconData(db);
            }
        }
    }

    private void createBookmark(SQLiteDatabase db) {
        // Column order here fixes the cursor indexes that BookmarkDao reads.
        db.execSQL("create table tBookmark (_id integer primary key autoincrement,"
                + "favicon BLOB, title not null, url not null, date)");
    }

    private void createSimple(SQLiteDatabase db) {
        db.execSQL("create table tSimple (_id integer primary key autoincrement,"
                + "name not null, data not null)");

        // Seeds iconVersion with the value 0, so SimpleDao.getData finds it on a new database.
        db.execSQL("insert into tSimple (name, data) values (?,?)",
                new String[]{"iconVersion", String.valueOf(0)});
    }

    private void createIconData(SQLiteDatabase db) {

        // IconDataDao reads these columns by index 1 to 10 in this order; ajaxDomain and ajaxParam
        // are the only nullable text columns.
        db.execSQL("create table tIconData (_id integer primary key autoincrement,"
                + "orderNumber not null, "
                + "iconOnData BLOB, "
                + "iconOffData BLOB, "
                + "loadUrl not null, "
                + "searchUrl not null, "
                + "keywordDomain not null, "
                + "keywordParam not null, "
                + "ajaxDomain, "
                + "ajaxParam, "
                + "categoryType not null)");
    }

    private void dropIconData(SQLiteDatabase db) {
        db.execSQL("drop table tIconData");
    }

    private void createPush(SQLiteDatabase db) {
        db.execSQL("create table tPush (_id integer primary key autoincrement,"
                + "type not null, "
                + "title, "
                + "content, "
                + "link, "
                + "imageUrl, "
                + "date)");
    }
}
