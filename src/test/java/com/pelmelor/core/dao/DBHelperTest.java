/*
 * Checks the database layer through the DAOs: first-run seeding, upgrades from old schema
 * versions, cursor closing, and saving icons with null fields. Each test uses its own database
 * name, so none sees another's rows.
 */
package com.pelmelor.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelmelor.core.domain.IconData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunSeedsIconVersionZero() {
        // A database name never opened before is created on this read. The test expects its
        // iconVersion row to be seeded as "0" and the bookmark list to be empty.
        assertEquals("0", SimpleDao.getData("fresh", context, "iconVersion"));
        assertTrue(BookmarkDao.getBookmarkList("fresh", context).isEmpty());
    }

    @Test
    public void upgradeFromOneOrTwoRecreatesIconDataAndKeepsBookmarks() {
        for (int version = 1; version <= 2; version++) {
            String name = "old" + version;
            // Builds each old schema by hand, with a tIconData layout unlike the current one, and
            // sets user_version so that opening it through a DAO runs the upgrade from that
            // version.
            SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            db.execSQL("create table tBookmark (_id integer primary key autoincrement, favicon BLOB, title not null, url not null, date)");
            db.execSQL("create table tSimple (_id integer primary key autoincrement, name not null, data not null)");
            db.execSQL("create table tPush (_id integer primary key autoincrement, type not null, title, content, link, imageUrl, date)");
            db.execSQL("create table tIconData (_id integer primary key autoincrement, orderNumber, url)");
            db.execSQL("insert into tIconData (orderNumber, url) values (1, 'x')");
            db.execSQL("insert into tBookmark (title, url, date) values ('kept', 'http://k.example/', 1)");
            db.setVersion(version);
            // Closed so the DAO opens its own connection and sees the stamped version.
            db.close();

            // The old icon row must be gone while the bookmark row survives the upgrade.
            assertTrue(IconDataDao.getIconDataList(name, context, "A").isEmpty());
            assertEquals("kept", BookmarkDao.getBookmarkList(name, context).get(0).getTitle());
        }
    }

    @Test
    public void readsCloseTheirCursors() {
        BookmarkDao.getBookmarkList("reads", context);
        IconDataDao.getIconDataList("reads", context, "A");
        PushDao.getPushList("reads", context);
        SimpleDao.getData("reads", context, "iconVersion");
        // The CloseGuard reports collected by Robolectric must be empty after one read through
        // each DAO.
        assertEquals("[]", ShadowCloseGuard.getErrors().toString());
    }

    @Test
    public void iconsWithoutAjaxFieldsAreSaved() {
        IconDataDao.setIconDataList("icons", context, Collections.singletonList(
                new IconData(1, new byte[]{1}, new byte[]{2}, "l", "s", "d", "p", null, null, "B")));
        assertNull(IconDataDao.getIconDataList("icons", context, "B").get(0).getAjaxDomain());
    }
}
