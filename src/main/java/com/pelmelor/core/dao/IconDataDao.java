/*
 * Loads and replaces the rows of tIconData. getIconDataList returns one category sorted by
 * orderNumber, while setIconDataList deletes every row of every category and then writes the given
 * list. Each call opens a fresh DBHelper and closes the database at the end, so the two methods
 * share no state besides the table.
 */
package com.pelmelor.core.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelmelor.core.domain.IconData;

import java.util.ArrayList;
import java.util.List;

public class IconDataDao {

    public static List<IconData> getIconDataList(String databaseName, Context context, String categoryType) {
        List<IconData> iconDataList = new ArrayList<>();

        SQLiteDatabase db = new DBHelper(databaseName, context).getWritableDatabase();
        // String.valueOf turns a null category into the text "null", so a null argument matches
        // rows stored with that text rather than failing.
        Cursor cursor = db.rawQuery("select * from tIconData where categoryType=? order by orderNumber asc",
                new String[]{String.valueOf(categoryType)});

        // The _id at column 0 is skipped; columns 1 to 10 map in create order to orderNumber
        // through categoryType.
        while (cursor.moveToNext())
            iconDataList.add(new IconData(
                    cursor.getInt(1),
                    cursor.getBlob(2),
                    cursor.getBlob(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10)
            ));
        cursor.close();

        db.close();

        return iconDataList;
    }

    public static void setIconDataList(String databaseName, Context context, List<IconData> iconDataList) {
        SQLiteDatabase db = new DBHelper(databaseName, context).getWritableDatabase();

        // All categories are removed, so callers must pass the full set of icons; an empty list
        // leaves the table empty.
        db.execSQL("delete from tIconData");

        for (IconData iconData : iconDataList) {
            String sql = "insert into tIconData (orderNumber, iconOnData, iconOffData, loadUrl, searchUrl, keywordDomain, keywordParam, ajaxDomain, ajaxParam, categoryType) values (?,?,?,?,?,?,?,?,?,?)";
            // A new statement is compiled and closed for each item, so each insert runs and is
            // released before the next.
            SQLiteStatement statement = db.compileStatement(sql);

            // The column is declared not null, so a value is always bound here.
            statement.bindLong(1, iconData.getOrderNumber());
            statement.bindBlob(2, iconData.getIconOnData());
            statement.bindBlob(3, iconData.getIconOffData());
            statement.bindString(4, iconData.getLoadUrl());
            statement.bindString(5, iconData.getSearchUrl());
            statement.bindString(6, iconData.getKeywordDomain());
            statement.bindString(7, iconData.getKeywordParam());
            // ajaxDomain and ajaxParam may be null; bindObjectToProgram binds null for them.
            DatabaseUtils.bindObjectToProgram(statement, 8, iconData.getAjaxDomain());
            DatabaseUtils.bindObjectToProgram(statement, 9, iconData.getAjaxParam());
            statement.bindString(10, iconData.getCategoryType());

            statement.execute();
            statement.close();
        }

        db.close();
    }
}
