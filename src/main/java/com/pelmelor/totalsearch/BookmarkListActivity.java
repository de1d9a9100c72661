/*
 * Screen listing saved bookmarks. On creation it sets up the toolbar with an up arrow, then fills
 * the list adapter from the app database. Choosing a URL ends the screen and passes that URL back
 * to the caller.
 */
package com.pelmelor.totalsearch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.pelmelor.core.dao.BookmarkDao;
import com.pelmelor.totalsearch.bookmark.BookmarkListAdapter;

/**
 * File            : BookmarkListActivity.java
 * Description     : 즐겨찾기 관리 액티비티
 */

public class BookmarkListActivity extends AppCompatActivity {

    ListView bookmark_listView;
    BookmarkListAdapter bookmark_adapter;

    /**
     * The layout must be set before initToolBar and initList, because both look up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_list);
        initToolBar();
        initList();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_bookmark_list);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.nav_menu_bookmark_list));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen rather than going to a parent activity.
        if (android.R.id.home == id) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initList() {
        bookmark_adapter = new BookmarkListAdapter(this, R.layout.list_view_bookmark_list_item);
        bookmark_listView = (ListView) findViewById(R.id.list_view_bookmark_list);
        bookmark_listView.setAdapter(bookmark_adapter);
        // The adapter is attached first with no data, then given the stored list.
        // notifyDataSetChanged is required because the list field is assigned directly, and
        // without it the view stays empty.
        bookmark_adapter.bookmarkList = BookmarkDao.getBookmarkList(AppCode.APP_DB_NAME, this);
        bookmark_adapter.notifyDataSetChanged();
    }

    /**
     * Returns the URL in the "url" extra with result code RESULT_CANCELED, then closes the screen,
     * so a caller must read the extra whatever the result code is.
     */
    public void sendSelectUrl(String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
