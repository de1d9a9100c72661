/*
 * Drives the app's start under Robolectric: it builds IntroActivity, confirms the notice dialog it
 * shows, and checks that the consent flag was stored. It then waits for the intent that the intro
 * starts and builds MainActivity from that intent. When no proxy is set, the JVM's http proxy
 * points at a closed port, so the app meets no server. The closing println only reports what
 * MainActivity loaded and stored, so the test passes whether or not servers answered.
 */
package com.pelmelor.totalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelmelor.core.dao.IconDataDao;
import com.pelmelor.core.dao.PushDao;
import com.pelmelor.core.dao.SimpleDao;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: IntroActivity, the notice dialog, then MainActivity. Talks to the servers that
 * -Dhttp.proxyHost/-Dhttp.proxyPort name; with none it goes on as with no server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void introGoesThroughNoticeToMain() throws Exception {
        if (System.getProperty("http.proxyHost") == null) {
            // No server given: a closed local port stands for an unreachable one.
            ServerSocket closed = new ServerSocket(0);
            // Closing frees the port while keeping its number, so connections to it find nothing
            // listening.
            closed.close();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // setup() runs create, start and resume, so the notice dialog is already showing when this
        // returns.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView body = (TextView) dialog.findViewById(R.id.dialog_check_auth_text_view_body);
        assertTrue(body.getText().toString().contains("마이크"));
        // Clicking the confirm button must store "Y" under authCheck and dismiss the dialog before
        // the intro moves on.
        findButton(dialog).performClick();
        assertEquals("Y", SimpleDao.getData(AppCode.APP_DB_NAME, intro, "authCheck"));
        assertFalse(dialog.isShowing());

        // The next activity is started from a callback, so the main looper is run until the intent
        // appears, for up to 15 seconds.
        Intent next = Wait.forStartedActivity(intro);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the started intent hands MainActivity the same extras the intro passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("main: " + shadowOf(main.webViewService.webview).getLastLoadedUrl()
                + ", iconVersion " + SimpleDao.getData(AppCode.APP_DB_NAME, main, "iconVersion")
                + ", icons A " + IconDataDao.getIconDataList(AppCode.APP_DB_NAME, main, "A").size()
                + ", notices " + PushDao.getPushList(AppCode.APP_DB_NAME, main).size());
    }

    /**
     * Finds the button by layout position: it takes the body text's parent and returns that
     * parent's last child, so it depends on the button being placed last.
     */
    private static android.view.View findButton(AlertDialog dialog) {
        android.view.ViewGroup root = (android.view.ViewGroup) dialog.findViewById(R.id.dialog_check_auth_text_view_body).getParent();
        return root.getChildAt(root.getChildCount() - 1);
    }
}
