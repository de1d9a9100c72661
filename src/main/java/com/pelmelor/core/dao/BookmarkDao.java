/*
 * Reads, adds and deletes rows of the tBookmark table. Each method opens its own DBHelper on the
 * named database and closes the database before returning, so no connection is kept between calls.
 */
package com.pelmelor.core.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmelor.core.domain.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDao {

    public static List<Bookmark> getBookmarkList(String databaseName, Context context) {
        List<Bookmark> bookmarkList = new ArrayList<>();

        DBHelper helper = new DBHelper(databaseName, context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Rows come back newest first by date, the millisecond time stored by insertBookmark.
        Cursor cursor = db.rawQuery("SELECT * FROM tBookmark ORDER BY date DESC", null);
        while (cursor.moveToNext()) {
            // Column indexes follow the create order in DBHelper: 0 _id, 1 favicon, 2 title, 3
            // url, 4 date. A null favicon blob gives a null Bitmap.
            Bitmap favicon = cursor.getBlob(1) == null ? null
                    : BitmapFactory.decodeByteArray(cursor.getBlob(1), 0, cursor.getBlob(1).length);
            bookmarkList.add(new Bookmark(cursor.getInt(0),
                    favicon,
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getLong(4)));
        }
        cursor.close();

        db.close();

        return bookmarkList;
    }

    public static void removeBookmark(String databaseName, Context context, int id) {
        DBHelper helper = new DBHelper(databaseName, context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Deletes the row whose _id matches; an unknown id changes nothing.
        db.execSQL("DELETE FROM tBookmark WHERE _id=?",
                new String[]{String.valueOf(id)});

        db.close();
    }

    /**
     * The date column gets the current time, which drives the newest-first order of
     * getBookmarkList. title and url are declared not null in the table.
     */
    public static void insertBookmark(String databaseName, Context context, byte[] icon, String title, String url) {
        DBHelper helper = new DBHelper(databaseName, context);
        SQLiteDatabase db = helper.getWritableDatabase();

        String sql = "insert into tBookmark (favicon, title, url, date) values (?,?,?,?)";
        SQLiteStatement statement = db.compileStatement(sql);

        statement.bindBlob(1, icon);
        statement.bindString(2, title);
        statement.bindString(3, url);
        statement.bindLong(4, System.currentTimeMillis());

        statement.execute();
        statement.close();

        db.close();
    }
}
