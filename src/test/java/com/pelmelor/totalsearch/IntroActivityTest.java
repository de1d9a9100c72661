/*
 * Runs IntroActivity against canned server answers to check the start-up requests and what follows
 * them. The notice is skipped once consent is stored, and the version check may raise an upgrade
 * dialog. The start report, icon request and notice request must carry the expected fields, and
 * the icon and notice answers must end up stored. Work happens off the main thread, so tests wait
 * with Wait.until or Wait.forStartedActivity before asserting.
 */
package com.pelmelor.totalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelmelor.core.dao.IconDataDao;
import com.pelmelor.core.dao.PushDao;
import com.pelmelor.core.dao.SimpleDao;
import com.pelmelor.core.domain.Push;
import com.pelmelor.totalsearch.fcm.FirebaseInstanceIDService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Host and path prefix that servers.body looks requests up by.
     */
    static final String APP = "app.sample-maker.example/appCmd/";

    @Rule
    public ProxyServer servers = new ProxyServer();

    @Before
    public void device() {
        // Fixed ANDROID_ID that the start report and the filled notice links must carry.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
    }

    private IntroActivity launch() {
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    private static void consented() {
        // Stores authCheck "Y" in tSimple so the intro treats consent as already given; must run
        // before launch.
        SimpleDao.insertData(AppCode.APP_DB_NAME, RuntimeEnvironment.getApplication(), "authCheck", "Y");
    }

    @Test
    public void laterRunsSkipTheNoticeAndCheckTheVersion() throws Exception {
        consented();
        IntroActivity intro = launch();
        // With consent stored, no dialog shows. The version check carries the app code and the
        // main and sub version numbers, and with no upgrade answer the intro goes on to
        // MainActivity.
        assertNull(ShadowDialog.getLatestDialog());
        JSONObject version = new JSONObject(servers.body(APP + "checkUpgrad.ajax"));
        assertEquals("totalSearch", version.getString("appCode"));
        assertEquals(1, version.getInt("mainVersion"));
        assertEquals(0, version.getInt("subVersion"));
        assertEquals(MainActivity.class.getName(), Wait.forStartedActivity(intro).getComponent().getClassName());
    }

    /** Launches with consent given and the server answering "upgrade"; returns the intro. */
    private IntroActivity upgradeDialogShown() throws Exception {
        // The answer must be set before launch, because the version check is sent during start-up.
        servers.answer("/appCmd/checkUpgrad.ajax", "upgrade");
        consented();
        IntroActivity intro = launch();
        // The dialog appears after the check returns off the main thread, so the test polls for
        // it.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        // No thread may still be inside showUpgradAlert: the dialog must have been handed to the
        // main thread rather than shown from the network thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            assertFalse("a network thread still runs the dialog", Arrays.toString(stack).contains("showUpgradAlert"));
        }
        return intro;
    }

    /**
     * Clicks one button of the current upgrade dialog, which must be an AlertDialog.
     */
    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void upgradeDialogUpdateOpensTheStoreAndFinishes() throws Exception {
        IntroActivity intro = upgradeDialogShown();
        // Update must open the store page for this package and finish the intro.
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent store = Wait.forStartedActivity(intro);
        assertEquals("market://details?id=com.pelmelor.totalsearch", store.getDataString());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void upgradeDialogCancelGoesOnToMain() throws Exception {
        IntroActivity intro = upgradeDialogShown();
        // Cancel continues to MainActivity, as a run without an upgrade would.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), Wait.forStartedActivity(intro).getComponent().getClassName());
    }

    @Test
    public void startReportCarriesDeviceAndTheRefreshedToken() throws Exception {
        // Refreshing the token before launch lets the start report carry it, along with deviceType
        // "A".
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
        launch();
        JSONObject start = new JSONObject(servers.body(APP + "appStartV2.ajax"));
        assertEquals("totalSearch", start.getString("appCode"));
        assertEquals("device-1", start.getString("deviceId"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), start.getString("token"));
        assertEquals("A", start.getString("deviceType"));
    }

    @Test
    public void servedIconsReplaceTheBuiltInFooterOfTheirCategory() throws Exception {
        // Encodes a small red PNG as base64 so the answer holds an icon that can be decoded.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String icon = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // One icon in category A at icon version 7. The request must carry iconVersion "0", the
        // first-run seed, and appVersion "1.0".
        servers.answer("/appCmd/appIconV2.ajax", "{\"iconVersion\":\"7\",\"iconDataList\":[{\"orderNumber\":1,"
                + "\"iconOnData\":\"" + icon + "\",\"iconOffData\":\"" + icon + "\",\"loadUrl\":\"https://s.example\","
                + "\"searchUrl\":\"https://s.example/?q=%s\",\"keywordDomain\":\"s.example/\",\"keywordParam\":\"q\","
                + "\"ajaxDomain\":\"\",\"ajaxParam\":\"\",\"categoryType\":\"A\"}]}");
        final IntroActivity intro = launch();
        JSONObject sent = new JSONObject(servers.body(APP + "appIconV2.ajax"));
        assertEquals("0", sent.getString("iconVersion"));
        assertEquals("1.0", sent.getString("appVersion"));
        // Polls until the stored icon version becomes "7", the sign that the answer has been
        // saved.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return "7".equals(SimpleDao.getData(AppCode.APP_DB_NAME, intro, "iconVersion"));
            }
        });
        assertEquals(1, IconDataDao.getIconDataList(AppCode.APP_DB_NAME, intro, "A").size());

        // A new MainActivity must build its footer from the one stored icon and load that icon's
        // loadUrl.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout footer = (LinearLayout) main.findViewById(R.id.footer_left_area);
        assertEquals(1, footer.getChildCount());
        assertEquals("https://s.example", shadowOf(main.webViewService.webview).getLastLoadedUrl());
    }

    @Test
    public void noticesReplaceStoredOnesWithLinkPlaceholdersFilled() throws Exception {
        // A stored notice that the served list must replace.
        PushDao.insertPush(AppCode.APP_DB_NAME, RuntimeEnvironment.getApplication(),
                new Push(1, "N", "old", "", "", "", "1"));
        // The link holds {{androidId}} and {{appCode}} placeholders, which must be filled with the
        // device id and the app code before storing.
        servers.answer("/appCmd/getAppPushUserList.ajax", "[{\"id\":5,\"type\":\"N\",\"title\":\"t\",\"content\":\"c\","
                + "\"link\":\"http://l.example/?d={{androidId}}&a={{appCode}}\",\"imageUrl\":\"\",\"updateDate\":1700000000000}]");
        final IntroActivity intro = launch();
        // The list is requested with appCode in the query string.
        assertTrue(servers.body(APP + "getAppPushUserList.ajax?appCode=totalSearch") != null);
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return PushDao.getPushList(AppCode.APP_DB_NAME, intro).get(0).title.equals("t");
            }
        });
        List<Push> pushes = PushDao.getPushList(AppCode.APP_DB_NAME, intro);
        // One row means the old notice was dropped rather than kept beside the new one; updateDate
        // is stored as its digit text.
        assertEquals(1, pushes.size());
        assertEquals("http://l.example/?d=device-1&a=totalSearch", pushes.get(0).link);
        assertEquals("1700000000000", pushes.get(0).date);
    }
}
