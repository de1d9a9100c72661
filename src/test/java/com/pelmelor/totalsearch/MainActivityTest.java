/*
 * Exercises MainActivity under Robolectric, with a ProxyServer rule that has no registered
 * answers, so each app request gets a 404. This leaves the activity's own behaviour to test:
 * engine search URLs, category switching and its persistence, keyword recovery from page and
 * request URLs, stored icons, the back-key order, topic subscription and the clear icon. Before
 * each test, open() builds a fresh activity and keeps the shadow WebView and the footer row that
 * the tests read.
 */
package com.pelmelor.totalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelmelor.core.customUi.ClearEditText;
import com.pelmelor.core.dao.IconDataDao;
import com.pelmelor.core.domain.IconData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public ProxyServer servers = new ProxyServer();

    MainActivity main;
    ShadowWebView web;
    LinearLayout footer;

    @Before
    public void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(main.webViewService.webview);
        // The footer row holds one view per search-engine icon of the current category, so its
        // child count tracks the category's icon list.
        footer = (LinearLayout) main.findViewById(R.id.footer_left_area);
    }

    /**
     * Setting the text and then firing IME_ACTION_SEARCH mimics pressing search on the keyboard,
     * so the activity's editor-action handler builds the URL.
     */
    private void search(String keyword) {
        main.searchKeyword.setText(keyword);
        main.searchKeyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Samples the colour at (8, 8) of the view's background bitmap; it throws ClassCastException
     * if the background is not a BitmapDrawable.
     */
    private static int pixel(View view) {
        return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(8, 8);
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    @Test
    public void searchUsesTheSelectedEngineAndTheCategoryIsRemembered() {
        assertEquals("https://m.naver.com", web.getLastLoadedUrl());
        assertEquals(3, footer.getChildCount());
        // The sampled colours pin the footer icons' and category buttons' backgrounds; the movie
        // button's colour is checked again after it is tapped.
        assertEquals(0xFF03A94E, pixel(footer.getChildAt(0)));
        assertEquals(0xFFB0C8F0, pixel(footer.getChildAt(1)));
        assertEquals(0xFF81D4FA, pixel(main.findViewById(R.id.toolbar_main_btn_category_icon_search)));
        assertEquals(0xFF9E9E9E, pixel(main.findViewById(R.id.toolbar_main_btn_category_icon_movie)));

        search("a b");
        // "a b" is form-encoded, so the space becomes "+" in query=a+b.
        assertEquals("https://m.search.naver.com/search.naver?query=a+b&where=m&sm=mtp_hty", web.getLastLoadedUrl());
        // Tapping another engine re-runs the current keyword on it, which is why a search URL
        // follows rather than that engine's home page.
        footer.getChildAt(1).performClick();
        assertTrue(web.getLastLoadedUrl().startsWith("https://m.search.daum.net/search?w=tot"));
        // An empty keyword loads the engine's home page instead of a search.
        search("");
        assertEquals("http://m.daum.net", web.getLastLoadedUrl());

        // A category tap loads its first engine's home page and rebuilds the footer with that
        // category's two icons.
        main.onCategoryTap(main.findViewById(R.id.toolbar_main_btn_category_movie));
        assertEquals("http://tv.kakao.com/", web.getLastLoadedUrl());
        assertEquals(2, footer.getChildCount());
        assertEquals(0xFFFFD54F, pixel(main.findViewById(R.id.toolbar_main_btn_category_icon_movie)));

        // A second, separate activity instance opens on the movie page, so the chosen category is
        // kept outside the activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://tv.kakao.com/", shadowOf(again.webViewService.webview).getLastLoadedUrl());
    }

    @Test
    public void repeatedEncodingIsDecodedAsOftenWhenItsPageStarts() {
        main.onCategoryTap(main.findViewById(R.id.toolbar_main_btn_category_shopping));
        footer.getChildAt(2).performClick();
        // The third shopping engine encodes twice: "가 b" becomes %EA%B0%80+b after one pass, and
        // the second pass turns % into %25 and + into %2B.
        search("가 b");
        String url = web.getLastLoadedUrl();
        assertEquals("http://m.11st.co.kr/MW/Search/searchProduct.tmall?searchKeyword=%25EA%25B0%2580%2Bb", url);
        main.searchKeyword.setText("");
        // Feeding that URL to onPageStarted must undo both passes and put "가 b" back into the
        // cleared box.
        client().onPageStarted(main.webViewService.webview, url, null);
        assertEquals("가 b", main.searchKeyword.getText().toString());
    }

    @Test
    public void pageAndAjaxKeywordsFollowIntoTheSearchBox() {
        client().onPageStarted(main.webViewService.webview, "https://m.search.naver.com/search.naver?where=m&query=%EA%B0%80", null);
        assertEquals("가", main.searchKeyword.getText().toString());
        // The same path on another host is not recognized, so the box keeps its previous keyword.
        client().onPageStarted(main.webViewService.webview, "https://other.example/search.naver?query=x", null);
        assertEquals("가", main.searchKeyword.getText().toString());

        main.onCategoryTap(main.findViewById(R.id.toolbar_main_btn_category_shopping));
        footer.getChildAt(1).performClick();
        // The request is let through (null means no substituted response), while its Text value is
        // decoded twice: %25EB%2582%2598 becomes %EB%82%98, which becomes "나".
        assertNull(client().shouldInterceptRequest(main.webViewService.webview,
                "http://www.auction.co.kr/Header/GetEuckrEncodedText?Text=%25EB%2582%2598"));
        assertEquals("나", main.searchKeyword.getText().toString());
        // A different path on the same host leaves the keyword alone.
        client().shouldInterceptRequest(main.webViewService.webview, "http://www.auction.co.kr/Other?Text=x");
        assertEquals("나", main.searchKeyword.getText().toString());
    }

    @Test
    public void storedIconsTakeTheBuiltInsPlaceOnlyInTheirCategory() {
        byte[] png = com.pelmelor.totalsearch.service.CategoryService.getByteArrayFromDrawable(
                main.getResources().getDrawable(R.drawable.ic_default_favicon));
        // Stores one icon with category code "B", using the default favicon bytes as both images.
        IconDataDao.setIconDataList(AppCode.APP_DB_NAME, main, Arrays.asList(new IconData(1, png, png,
                "https://v.example", "https://v.example/?q=%s", "v.example", "q", "", "", "B")));
        main.onCategoryTap(main.findViewById(R.id.toolbar_main_btn_category_search));
        assertEquals(3, footer.getChildCount());
        // The movie category shows only the stored "B" icon, in place of its built-ins, and loads
        // that icon's home URL.
        main.onCategoryTap(main.findViewById(R.id.toolbar_main_btn_category_movie));
        assertEquals(1, footer.getChildCount());
        assertEquals("https://v.example", web.getLastLoadedUrl());
        main.onCategoryTap(main.findViewById(R.id.toolbar_main_btn_category_shopping));
        assertEquals(3, footer.getChildCount());
        // Built-in icons exist only for known category codes; "D" yields an empty list.
        assertTrue(main.categoryService.getDefaultIconDataList(main, "D").isEmpty());
    }

    @Test
    public void backClosesAdResultsThenGoesBackThenAsksThenExits() {
        // Passing false shows the ad-result frame, which the first back press must close before
        // anything else.
        main.speechService.changeWebViewSpeechResultFrame(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.speechResultFrame).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.GONE, main.findViewById(R.id.speechResultFrame).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.webViewFrame).getVisibility());

        // With WebView history, back calls goBack once instead of prompting.
        web.setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);

        assertNull(ShadowToast.getTextOfLatestToast());
        // With no history, the first back press only shows the retry toast, and a second one
        // finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(main.getString(R.string.back_button_retry_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());

        // The back path is given a null event, so it must not read the event; the menu key must
        // still report handled.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void subscribesToTheNoticeTopic() {
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("notice_totalsearch"));
    }

    @Test
    public void clearIconShowsWhileFocusedWithTextAndClearsIt() {
        ClearEditText box = (ClearEditText) main.searchKeyword;
        final boolean[] outerTouched = new boolean[1];
        // ClearEditText still passes touches to an outside listener, which the tap at x = 2 below
        // relies on.
        box.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                outerTouched[0] = true;
                return false;
            }
        });
        box.setText("abc");
        // Index 2 is the end drawable; it stays hidden without focus, even when there is text.
        assertNull(box.getCompoundDrawables()[2]);
        box.requestFocus();
        box.setText("");
        assertNull(box.getCompoundDrawables()[2]);
        box.setText("abcd");
        assertNotNull(box.getCompoundDrawables()[2]);
        box.clearFocus();
        assertNull(box.getCompoundDrawables()[2]);
        box.requestFocus();
        assertNotNull(box.getCompoundDrawables()[2]);

        // A touch near the left edge goes to the outer listener and leaves the text.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 5, 0));
        assertTrue(outerTouched[0]);
        assertEquals("abcd", box.getText().toString());
        box.setError("e");
        // A touch at the right edge over the icon clears the text and the error, and hides the
        // icon.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.getWidth() - 1, 5, 0));
        assertEquals("", box.getText().toString());
        assertNull(box.getError());
        assertNull(box.getCompoundDrawables()[2]);
    }
}
