/*
 * Treats tSimple as a store of text values keyed by name. Values are read with getData and written
 * with insertData, updateData or removeData. Each call opens a fresh DBHelper and closes the
 * database before returning.
 */
package com.pelmelor.core.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SimpleDao {

    public static String getData(String databaseName, Context context, String name) {
        String data = null;

        DBHelper helper = new DBHelper(databaseName, context);
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from tSimple where name=?",
                new String[]{name});

        // Only the first matching row is read, its data column at index 2; with no match the
        // result stays null.
        while (cursor.moveToNext()) {
            data = cursor.getString(2);
            break;
        }
        cursor.close();

        db.close();

        return data;
    }

    public static void insertData(String databaseName, Context context, String name, String data) {
        DBHelper helper = new DBHelper(databaseName, context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Nothing checks for an existing row with this name, so repeated inserts leave several
        // rows and getData reads whichever comes first.
        db.execSQL("insert into tSimple (name, data) values (?,?)",
                new String[]{name, data});

        db.close();
    }

    public static void updateData(String databaseName, Context context, String name, String data) {
        DBHelper helper = new DBHelper(databaseName, context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Changes every row with this name; if no row exists nothing is written, so new names need
        // insertData.
        db.execSQL("update tSimple set data=? where name=?",
                new String[]{data, name});

        db.close();
    }

    public static void removeData(String databaseName, Context context, String name) {
        DBHelper helper = new DBHelper(databaseName, context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Deletes all rows with this name, including duplicates left by insertData.
        db.execSQL("delete from tSimple where name=?",
                new String[]{name});

        db.close();
    }
}
