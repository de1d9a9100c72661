/*
 * Calls FirebaseMessagingService.onMessageReceived directly and reads back what was posted to the
 * shadow NotificationManager. Data values are URL-encoded in EUC-KR, the form the service decodes.
 * The cases are title plus content, bigContent, malformed or unknown data, and a plain message
 * body. receive() returns every notification the service has posted so far, and each test reads
 * entry 0.
 */
package com.pelmelor.totalsearch.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.pelmelor.totalsearch.IntroActivity;
import com.pelmelor.totalsearch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    /**
     * Built once per test instance, so each test starts with a fresh service.
     */
    FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();

    private List<Notification> receive(String body, String... data) throws Exception {
        Map<String, String> map = new HashMap<>();
        // data is read as key/value pairs, so an odd count fails with an index error.
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(map, body));
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String euckr(String text) throws Exception {
        return URLEncoder.encode(text, "EUC-KR");
    }

    private static String extra(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void dataMessageWithContentShowsItDecodedAndOpensTheIntro() throws Exception {
        // EUC-KR encoding turns the "%" in "50%" into %25, and the check expects it decoded back.
        Notification shown = receive(null, "title", euckr("할인 안내"), "content", euckr("오늘 50% 할인")).get(0);
        assertEquals("할인 안내", extra(shown, Notification.EXTRA_TITLE));
        assertEquals("오늘 50% 할인", extra(shown, Notification.EXTRA_TEXT));
        assertEquals(IntroActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataMessageBranches() throws Exception {
        // bigContent puts the app title and a fixed body line up front and the decoded text in the
        // big text; the message body "ignored" does not appear.
        Notification big = receive("ignored", "bigContent", euckr("긴 본문")).get(0);
        assertEquals(service.getString(R.string.push_message_title), extra(big, Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.push_message_big_notification_body), extra(big, Notification.EXTRA_TEXT));
        assertEquals("긴 본문", extra(big, Notification.EXTRA_BIG_TEXT));

        // A malformed escape, or data with neither text, leaves the shown notification as it is.
        assertEquals("긴 본문", extra(receive(null, "content", "%zz").get(0), Notification.EXTRA_BIG_TEXT));
        assertEquals("긴 본문", extra(receive(null, "other", "x").get(0), Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void notificationMessageShowsItsBodyUnderTheAppTitle() throws Exception {
        // A message with neither a body nor data posts no notification.
        assertTrue(receive(null).isEmpty());
        // A plain body is shown as is, under the app's push title.
        Notification shown = receive("본문").get(0);
        assertEquals(service.getString(R.string.push_message_title), extra(shown, Notification.EXTRA_TITLE));
        assertEquals("본문", extra(shown, Notification.EXTRA_TEXT));
    }
}
