/*
 * Runs the main screen: a toolbar with a search box and category buttons, a side drawer of page
 * actions, and a web view whose page can be shared, copied, opened elsewhere or saved as a
 * bookmark. onCreate builds the three services, wires the toolbar, initializes categories, then
 * the web view, then speech, and finally calls categoryService.onIconTap(null) for a first load.
 * The bookmark and push list screens are started for a result and send back a chosen URL, which
 * onActivityResult loads into the web view. The back key is shared in order between the speech
 * result frame, web history and a press-twice-to-exit check.
 */
package com.pelmelor.totalsearch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelmelor.core.dao.BookmarkDao;
import com.pelmelor.totalsearch.service.CategoryService;
import com.pelmelor.totalsearch.service.SpeechService;
import com.pelmelor.totalsearch.service.WebViewService;

import java.io.ByteArrayOutputStream;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Time in milliseconds of the last back press that reached the exit check; it starts at 0, so
     * the first such press always shows the retry toast.
     */
    double initTime;
    /**
     * Fetched lazily on the first URL copy and reused after that.
     */
    private ClipboardManager myClipboard;
    private DrawerLayout drawer;
    public EditText searchKeyword;
    public CategoryService categoryService;
    public WebViewService webViewService;
    public SpeechService speechService;
    /**
     * The add-bookmark dialog and its two fields are built once by showAddBookmarkDialog and
     * reused on later opens.
     */
    AlertDialog addBookmarkDialog;
    EditText addBookmarkTitle;
    EditText addBookmarkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        categoryService = new CategoryService(this);
        webViewService = new WebViewService(this);
        speechService = new SpeechService(this);

        initToolBar();
        categoryService.initCategory();
        webViewService.initWeb();
        // Runs after initWeb because it goes through webViewService.webview.
        webViewService.webview.setFooterLayout((LinearLayout)findViewById(R.id.navigation));

        speechService.initSpeech();

        // A null argument is also passed after a category change, while a search submit passes
        // categoryService.selectedIconData instead.
        categoryService.onIconTap(null);

        FirebaseMessaging.getInstance().subscribeToTopic(AppCode.APP_FCM_TOPIC_NOTICE);
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
        // The built-in drawer icon is turned off; the custom menu button below opens the drawer
        // instead.
        toggle.setDrawerIndicatorEnabled(false);

        /**
         * 메인 페이지의 좌측 사이드 메뉴 이벤트 처리
         */
        View toolbar_main_btn_menu = findViewById(R.id.toolbar_main_btn_menu);
        toolbar_main_btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        searchKeyword = (EditText) findViewById(R.id.toolbar_main_searchKeyword);
        searchKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the soft keyboard on any editor action, then reruns the search with the
                // currently selected icon data.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                categoryService.onIconTap(categoryService.selectedIconData);
                return true;
            }
        });
    }

    /**
     * Maps the tapped toolbar button to a category code and reloads with a null icon; any other
     * view id leaves the category unchanged.
     */
    public void onCategoryTap(View v){
        String category = null;
        if (v.getId() == R.id.toolbar_main_btn_category_search) {
            category = "A";
        } else if (v.getId() == R.id.toolbar_main_btn_category_movie) {
            category = "B";
        } else if (v.getId() == R.id.toolbar_main_btn_category_shopping) {
            category = "C";
        }
        if (category != null) {
            categoryService.selectCategory(category);
            categoryService.onIconTap(null);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        item.setCheckable(false);

        // Each branch works on the URL or title the web view is showing at the moment the item is
        // tapped.
        int id = item.getItemId();

        if (id == R.id.nav_menu_page_share) {
            // 페이지 공유 메뉴 클릭
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, webViewService.webview.getUrl());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.nav_menu_page_share)));
        } else if (id == R.id.nav_menu_url_copy) {
            // URL 복사 메뉴 클릭
            if (myClipboard == null) {
                // Stored in the field so later copies skip the system lookup.
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            }
            ClipData myClip = ClipData.newPlainText("text", webViewService.webview.getUrl());
            myClipboard.setPrimaryClip(myClip);

            Snackbar.make(getWindow().getDecorView(),
                    getString(R.string.url_copy_message)
                    , Snackbar.LENGTH_LONG).show();
        } else if (id == R.id.nav_menu_more_brower) {
            // 다른 브라우저 열기 메뉴 클릭
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webViewService.webview.getUrl()));
            startActivity(browserIntent);
        } else if (id == R.id.nav_menu_bookmark_list) {
            // 북마크 목록 메뉴 클릭
            showBookmarkListActivity();
        } else if (id == R.id.nav_menu_bookmark_add) {
            // 북마크 추가 메뉴 클릭
            showAddBookmarkDialog();
        } else if (id == R.id.nav_menu_push_list) {
            // 푸시 목록 메뉴 클릭
            showPushListActivity();
        } else if (id == R.id.nav_menu_privacy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppCode.PRIVACY_URL));
            startActivity(browserIntent);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closes with no animation so the started activity or dialog appears at once; returning
        // true tells the navigation view the item was handled.
        drawer.closeDrawer(GravityCompat.START, false);
        return true;
    }

    /**
     * 북마크 목록 화면 호출
     */
    private void showBookmarkListActivity() {
        // Request code 0 is shared with the push list, and onActivityResult does not tell the two
        // apart.
        startActivityForResult(new Intent(this, BookmarkListActivity.class), 0);
    }

    private void showPushListActivity() {
        startActivityForResult(new Intent(this, PushListActivity.class), 0);
    }

    /**
     * 북마크 추가 화면 호출
     */
    private void showAddBookmarkDialog() {
        // The dialog is built only on the first call; on later calls only the two fields are
        // refilled from the current page.
        if (addBookmarkDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_add_bookmark, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            addBookmarkDialog = builder.create();

            if (addBookmarkTitle == null) {
                addBookmarkTitle = (EditText) layout.findViewById(R.id.dialog_add_bookmark_edit_text_title);
            }

            if (addBookmarkUrl == null) {
                addBookmarkUrl = (EditText) layout.findViewById(R.id.dialog_add_bookmark_edit_text_url);
            }
        }
        // Prefills title and URL on every open, so edits left from a previous open are replaced.
        addBookmarkTitle.setText(webViewService.webview.getTitle());
        addBookmarkUrl.setText(webViewService.webview.getUrl());

        addBookmarkDialog.show();
    }

    private void hideAddBookmarkDialog() {
        if (addBookmarkDialog != null) {
            addBookmarkDialog.dismiss();
        }
    }

    /**
     * 북마크 추가 화면 버튼 클릭 이벤트 처리
     */
    public void onBookmarkDialogButton(View v) {
        if (v.getId() == R.id.dialog_add_bookmark_btn_list_move) {
            showBookmarkListActivity();
            hideAddBookmarkDialog();
        } else if (v.getId() == R.id.dialog_add_bookmark_btn_cancel) {
            hideAddBookmarkDialog();
        } else if (v.getId() == R.id.dialog_add_bookmark_btn_save) {
            String title = addBookmarkTitle.getText().toString();
            String url = addBookmarkUrl.getText().toString();

            if (title == null || title.equals("")) {
                Toast.makeText(this, getString(R.string.bookmark_dialog_title_error_message), Toast.LENGTH_SHORT).show();
            } else if (url == null || url.equals("")) {
                Toast.makeText(this, getString(R.string.bookmark_dialog_url_error_message), Toast.LENGTH_SHORT).show();
            } else {
                // Stores the current page favicon as PNG bytes, or the default icon when the web
                // view has none.
                BookmarkDao.insertBookmark(AppCode.APP_DB_NAME, this, getByteArrayFromBitmap(webViewService.faviconImage), title, url);
                hideAddBookmarkDialog();
            }
        }
    }

    /**
     * favicon 이미지 처리 (기본 이미지 설정)
     */
    public byte[] getByteArrayFromBitmap(Bitmap img) {
        if (img == null) {
            img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_favicon);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list screens send a picked URL with RESULT_CANCELED plus a "url" extra; a plain back
        // press from them also gives RESULT_CANCELED but with null data, so it is skipped.
        if (resultCode == RESULT_CANCELED && data != null) {
            if (data.getStringExtra("url") != null && !data.getStringExtra("url").equals(""))
                webViewService.webview.loadUrl(data.getStringExtra("url"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open speech result frame, then steps back in web history, and only
        // after that reaches the exit check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!speechService.isSpeechResultHide) {
                speechService.changeWebViewSpeechResultFrame(true);
                return false;
            } else if (webViewService.webview.canGoBack()) {
                webViewService.webview.goBack();
                return false;
            }

            // Example: a back press at t shows the toast and sets initTime to t; a second press at
            // t+2000 is within 3000 ms and finishes, while one at t+4000 shows the toast again.
            if ((System.currentTimeMillis() - initTime) > 3000) {
                Toast.makeText(this, getString(R.string.back_button_retry_message), Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }

            initTime = System.currentTimeMillis();

            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consumes the menu key so it does nothing here.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
