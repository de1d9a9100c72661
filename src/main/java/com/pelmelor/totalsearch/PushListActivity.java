/*
 * Shows stored push messages in a list under a toolbar whose up arrow closes the screen. Tapping
 * an entry hands its URL back to the caller, which loads it.
 */
package com.pelmelor.totalsearch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.pelmelor.core.dao.PushDao;
import com.pelmelor.totalsearch.push.PushListAdapter;

public class PushListActivity extends AppCompatActivity {
    PushListAdapter push_adapter;
    ListView push_listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_list);
        initToolBar();
        initList();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_push_list);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.nav_menu_push_list));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow just finishes, giving the caller RESULT_CANCELED with no data,
            // so nothing gets loaded.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initList() {
        push_adapter = new PushListAdapter(this, R.layout.list_view_push_list_item);
        push_listView = (ListView) findViewById(R.id.list_view_push_list);
        push_listView.setAdapter(push_adapter);

        // The list is read after the adapter is attached, and notifyDataSetChanged makes the list
        // view show the new rows.
        push_adapter.pushList = PushDao.getPushList(AppCode.APP_DB_NAME, this);
        push_adapter.notifyDataSetChanged();
    }

    /**
     * Returns the URL under the "url" extra with RESULT_CANCELED, which
     * MainActivity.onActivityResult uses as the signal to load it.
     */
    public void sendSelectUrl(String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
