/*
 * Exercises the drawer menu, the bookmark dialog and list, and the notice list. Each list activity
 * is opened from the intent the menu started. Its chosen URL comes back through an activity result
 * that MainActivity must load into its web view, and assertReturnedAndLoaded checks that round
 * trip.
 */
package com.pelmelor.totalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelmelor.core.dao.BookmarkDao;
import com.pelmelor.core.dao.PushDao;
import com.pelmelor.core.domain.Push;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The drawer menu, bookmarks and the notice list. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndListsTest {

    @Rule
    public ProxyServer servers = new ProxyServer();

    MainActivity main;
    String page;

    @Before
    public void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // URL of the page MainActivity loaded on start, which the share, copy, browser and
        // bookmark actions must act on.
        page = main.webViewService.webview.getUrl();
    }

    /**
     * Selects a menu item as the drawer would and returns the next started activity, or null when
     * the item started none.
     */
    private Intent menu(int id) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerMenuActsOnTheCurrentPage() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The toolbar menu button opens the drawer; idling lets the open animation run.
        main.findViewById(R.id.toolbar_main_btn_menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the slide that a drawn frame would finish
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Share is a chooser wrapping the real intent, whose EXTRA_TEXT must be the page URL.
        // Selecting an item also closes the drawer.
        Intent share = menu(R.id.nav_menu_page_share);
        assertEquals(page, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Copying starts no activity; the URL must land on the clipboard instead.
        assertEquals(null, menu(R.id.nav_menu_url_copy));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Opening in another browser sends a view intent with the page URL.
        assertEquals(page, menu(R.id.nav_menu_more_brower).getDataString());
        assertEquals(BookmarkListActivity.class.getName(), menu(R.id.nav_menu_bookmark_list).getComponent().getClassName());
        assertEquals(PushListActivity.class.getName(), menu(R.id.nav_menu_push_list).getComponent().getClassName());
        assertEquals(AppCode.PRIVACY_URL, menu(R.id.nav_menu_privacy).getDataString());
        // Adding a bookmark shows a dialog rather than starting an activity.
        menu(R.id.nav_menu_bookmark_add);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bookmarksAreSavedListedNewestFirstDeletedAndOpened() {
        // The dialog opens prefilled with the page's title and URL.
        menu(R.id.nav_menu_bookmark_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = (EditText) dialog.findViewById(R.id.dialog_add_bookmark_edit_text_title);
        EditText url = (EditText) dialog.findViewById(R.id.dialog_add_bookmark_edit_text_url);
        assertEquals(main.webViewService.webview.getTitle(), title.getText().toString());
        assertEquals(page, url.getText().toString());
        View save = dialog.findViewById(R.id.dialog_add_bookmark_btn_save);

        // An empty title, then an empty URL, must each block the save with its own toast.
        title.setText("");
        save.performClick();
        assertEquals(main.getString(R.string.bookmark_dialog_title_error_message), ShadowToast.getTextOfLatestToast());
        title.setText("old");
        url.setText("");
        save.performClick();
        assertEquals(main.getString(R.string.bookmark_dialog_url_error_message), ShadowToast.getTextOfLatestToast());
        url.setText("http://old.example/");
        save.performClick();
        // A valid pair closes the dialog and stores a row whose favicon bytes are not null.
        assertFalse(dialog.isShowing());
        assertNotNull(BookmarkDao.getBookmarkList(AppCode.APP_DB_NAME, main).get(0).getFavicon());
        // Advancing the clock two seconds gives the next row a later date, so that row must sort
        // first as the newest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BookmarkDao.insertBookmark(AppCode.APP_DB_NAME, main, main.getByteArrayFromBitmap(null), "new", "http://new.example/");

        Intent opened = menu(R.id.nav_menu_bookmark_list);
        BookmarkListActivity list = Robolectric.buildActivity(BookmarkListActivity.class, opened).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_view_bookmark_list);
        // Row 0 must be the later "new" bookmark; deleting it must shrink both the adapter and the
        // table to one row.
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("new", text(first, R.id.text_view_bookmark_list_item_title));
        first.findViewById(R.id.btn_bookmark_list_del).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, BookmarkDao.getBookmarkList(AppCode.APP_DB_NAME, main).size());
        // Tapping the remaining row must return the URL of the "old" bookmark to MainActivity.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_bookmark_list_item).performClick();
        assertReturnedAndLoaded(list, opened, "http://old.example/");
    }

    @Test
    public void noticeRowsShowOnlyWhatTheyHaveAndTheirLinkOpens() {
        // The literal text "null" for link and imageUrl, and an empty content, must each hide
        // their rows. The date texts "1" and "2" put "full" first.
        PushDao.insertPush(AppCode.APP_DB_NAME, main, new Push(0, "N", "bare", "", "null", "null", "1"));
        PushDao.insertPush(AppCode.APP_DB_NAME, main, new Push(0, "N", "full", "body",
                "http://l.example/", "http://ads.service.example/appCmd/image?fileName=n.png", "2"));
        Intent opened = menu(R.id.nav_menu_push_list);
        PushListActivity list = Robolectric.buildActivity(PushListActivity.class, opened).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_view_push_list);
        View full = rows.getAdapter().getView(0, null, rows);
        View bare = rows.getAdapter().getView(1, null, rows);
        assertEquals("full", text(full, R.id.text_view_push_list_item_title));
        for (int id : new int[]{R.id.text_view_push_list_item_content, R.id.text_view_push_list_item_image,
                R.id.text_view_push_list_item_link}) {
            assertEquals(View.VISIBLE, full.findViewById(id).getVisibility());
            assertEquals(View.GONE, bare.findViewById(id).getVisibility());
        }
        // Tapping the link must hand it back the same way a bookmark is handed back.
        full.findViewById(R.id.text_view_push_list_item_link).performClick();
        assertReturnedAndLoaded(list, opened, "http://l.example/");
    }

    /**
     * The list must be finishing with the URL in its "url" extra. Feeding that result to
     * MainActivity must make it load the URL.
     */
    private void assertReturnedAndLoaded(Activity list, Intent opened, String url) {
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(url, result.getStringExtra("url"));
        shadowOf(main).receiveResult(opened, shadowOf(list).getResultCode(), result);
        assertEquals(url, shadowOf(main.webViewService.webview).getLastLoadedUrl());
    }

    /**
     * Reads the text of one TextView inside a list row.
     */
    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
