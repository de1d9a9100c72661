/*
 * Drives MainActivity's web view through its clients and listeners: page start and finish,
 * favicon, history report, scheme handoff, footer hiding on scroll, ajax keyword capture and
 * downloads. servers.body is read as the JSON sent to a given host and path.
 */
package com.pelmelor.totalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmelor.core.domain.IconData;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Rule
    public ProxyServer servers = new ProxyServer();

    @Test
    public void pagesReportProgressFaviconHistoryAndHandOtherSchemesOn() throws Exception {
        // Fixes ANDROID_ID so the history report's deviceId can be checked.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.webViewService.webview;
        WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = main.findViewById(R.id.webViewProgressBar);

        // Calling the client's callbacks directly drives the page lifecycle without loading
        // anything. The start must show the progress bar and post the history report.
        client.onPageStarted(web, "https://page.example/a", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        JSONObject history = new JSONObject(servers.body("app.sample-maker.example/appCmd/history.ajax"));
        assertEquals("https://page.example/a", history.getString("url"));
        assertEquals("device-2", history.getString("deviceId"));
        assertEquals("com.pelmelor.totalsearch", history.getString("packageName"));
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // webViewService must keep the very bitmap it received, checked with assertSame.
        shadowOf(web).getWebChromeClient().onReceivedIcon(web, icon);
        assertSame(icon, main.webViewService.faviconImage);
        client.onPageFinished(web, "https://page.example/a");
        assertEquals(View.GONE, progress.getVisibility());

        // http and https stay in the web view; other schemes return true and start an activity
        // instead.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://page.example/b"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertEquals("tel:0212345678", shadowOf(main).getNextStartedActivity().getDataString());
        // An intent: URI is parsed with its own package, so the started intent targets that
        // package.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        assertEquals("com.example.scan", shadowOf(main).getNextStartedActivity().getPackage());

        View footer = main.findViewById(R.id.navigation);
        // Scrolling down from 0 to 300 must slide the footer out by its own height; one second of
        // idle time outlasts the 200 ms animation.
        web.scrollTo(0, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(footer.getHeight(), footer.getTranslationY(), 0.1);
        // Guards the check above, which would pass trivially if the footer had no height.
        assertTrue(footer.getHeight() > 0);
        // Scrolling back up to 100 must return the footer to 0.
        web.scrollTo(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, footer.getTranslationY(), 0.1);
    }

    @Test
    public void aKeywordInTheAjaxRequestOfASiteFillsTheSearchBox() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.categoryService.selectedIconData = new IconData(1, null, null, "", "", "", "", "s.example/ajax", "Text", "C");
        // Holds the thread that ran onTextChanged, set from the listener.
        final Thread[] changedOn = new Thread[1];
        main.searchKeyword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changedOn[0] = Thread.currentThread();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // A separate thread takes the place of the network thread on which WebView calls
        // shouldInterceptRequest. The selected icon's ajaxDomain and ajaxParam tell the client
        // which request and parameter to read.
        Thread network = new Thread() {
            public void run() {
                shadowOf(main.webViewService.webview).getWebViewClient().shouldInterceptRequest(
                        main.webViewService.webview, "http://s.example/ajax?Text=%25EC%25BB%25B5");
            }
        };
        network.start();
        network.join();
        // Runs whatever the client posted to the main looper. The keyword must appear only after
        // this and must be set on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("컵", main.searchKeyword.getText().toString());
        assertSame("the search box is changed on the main thread", Thread.currentThread(), changedOn[0]);
    }

    @Test
    public void downloadsAreQueuedOrAskForStorage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.webViewService.webview;
        // A Content-Disposition filename with a parent-directory prefix must be queued under the
        // bare name report.pdf.
        shadowOf(web).getDownloadListener().onDownloadStart("http://f.example/get?id=1", "UA",
                "attachment; filename=\"../report.pdf\";", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("report.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle());

        // For this call, which has no disposition, the test expects the storage-permission toast
        // and a WRITE_EXTERNAL_STORAGE request.
        shadowOf(web).getDownloadListener().onDownloadStart("http://f.example/x", "UA", null, "text/plain", 1);
        assertEquals(main.getString(R.string.permission_message_write_external_storage), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
