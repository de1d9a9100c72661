/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * IntroActivity when tapped. Data messages go through sendData, which URL-decodes the title and
 * text as EUC-KR and picks a plain or an expanded notification. Notification-only messages show
 * just their body under the app's default title. Both builders post under notification ID 0, so a
 * new push replaces the one still showing instead of stacking.
 */
package com.pelmelor.totalsearch.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.pelmelor.totalsearch.IntroActivity;
import com.pelmelor.totalsearch.R;

import java.net.URLDecoder;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // 데이터 형태의 푸쉬 메세지를 받으면 앱에서 직접 노티피케이션을 생성
        if(message.getData().size() > 0) {
            // When a data payload is present it takes priority, and any notification part of the
            // same message is ignored.
            sendData(message.getData());
        }
        // 노티피케이션 형태의 메세지는 본문만 사용하고 타이틀은 앱 기본 타이틀로 출력
        else {
            // A message with neither data nor a notification part shows nothing.
            if (message.getNotification() != null) {
                sendNotification(getString(R.string.push_message_title), message.getNotification().getBody());
            }
        }
    }

    /**
     * "content" wins over "bigContent". If neither key is present, no notification is posted. Any
     * exception, such as a malformed percent escape rejected by URLDecoder, lands in the empty
     * catch, so that push is dropped with nothing logged.
     */
    private void sendData(Map<String, String> dataMap) {
        try {
            String title = dataMap.get("title");
            if(title == null) {
                // The default title is also passed through the decoder below, so a '+' in it would
                // become a space, just as "a+b" decodes to "a b".
                title = getString(R.string.push_message_title);
            }
            String content = dataMap.get("content");
            if(content != null) {
                sendNotification(URLDecoder.decode(title, "EUC-KR"), URLDecoder.decode(content, "EUC-KR"));
                return;
            }
            // 푸쉬상세 처리
            String bigContent = dataMap.get("bigContent");
            // Reached only when "content" is absent.
            if(bigContent != null) {
                sendBigNotification(URLDecoder.decode(title, "EUC-KR"), URLDecoder.decode(bigContent, "EUC-KR"));
                return;
            }
        }catch (Exception exception) {

        }
    }

    // 일반 푸쉬 처리
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, IntroActivity.class);
        // CLEAR_TOP brings an existing IntroActivity instance forward and finishes any activities
        // stacked above it, instead of piling a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 is shared with sendBigNotification, so either kind of push overwrites
        // whichever notification is currently shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }

    // 큰푸쉬 처리.
    private void sendBigNotification(String title, String bigMessage) {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(getString(R.string.push_message_big_notification_body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Passing the builder attaches the style to it, which is why the later
        // notificationBuilder.build() includes the expanded text and title.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
        bigTextStyle.bigText(bigMessage);
        bigTextStyle.setBigContentTitle(title);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
