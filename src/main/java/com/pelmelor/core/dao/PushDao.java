/*
 * Stores push messages in tPush. getPushList returns every row ordered by date descending,
 * setPushList swaps the whole table for the given list, and insertPush appends one message. Each
 * call opens a fresh DBHelper and closes the database before returning. Fields are read directly
 * from the Push object and bound in table column order.
 */
package com.pelmelor.core.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelmelor.core.domain.Push;

import java.util.ArrayList;
import java.util.List;

public class PushDao {

    public static List<Push> getPushList(String databaseName, Context context) {
        List<Push> pushList = new ArrayList<>();

        SQLiteDatabase db = new DBHelper(databaseName, context).getWritableDatabase();
        // date is bound as a string, so the descending order compares the stored text, not a
        // number.
        Cursor cursor = db.rawQuery("select * from tPush order by date desc", null);

        // Indexes follow DBHelper's create order: 0 _id, 1 type, 2 title, 3 content, 4 link, 5
        // imageUrl, 6 date.
        while (cursor.moveToNext())
            pushList.add(new Push(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6)
            ));
        cursor.close();

        db.close();

        return pushList;
    }

    public static void setPushList(String databaseName, Context context, List<Push> pushList) {
        SQLiteDatabase db = new DBHelper(databaseName, context).getWritableDatabase();

        // Clears every stored message first, so the table ends up holding exactly the given list;
        // an empty list leaves it empty.
        db.execSQL("delete from tPush");

        for (Push push : pushList) {
            String sql = "insert into tPush (type, title, content, link, imageUrl, date) values (?,?,?,?,?,?)";
            SQLiteStatement statement = db.compileStatement(sql);

            statement.bindString(1, push.type);
            statement.bindString(2, push.title);
            statement.bindString(3, push.content);
            statement.bindString(4, push.link);
            statement.bindString(5, push.imageUrl);
            statement.bindString(6, push.date);

            statement.execute();
            statement.close();
        }

        db.close();
    }

    public static void insertPush(String databaseName, Context context, Push push) {
        SQLiteDatabase db = new DBHelper(databaseName, context).getWritableDatabase();


        // The row gets a new autoincrement _id; nothing checks whether an equal message is already
        // stored.
        String sql = "insert into tPush (type, title, content, link, imageUrl, date) values (?,?,?,?,?,?)";
        SQLiteStatement statement = db.compileStatement(sql);

        statement.bindString(1, push.type);
        statement.bindString(2, push.title);
        statement.bindString(3, push.content);
        statement.bindString(4, push.link);
        statement.bindString(5, push.imageUrl);
        statement.bindString(6, push.date);

        statement.execute();
        statement.close();

        db.close();
    }
}
