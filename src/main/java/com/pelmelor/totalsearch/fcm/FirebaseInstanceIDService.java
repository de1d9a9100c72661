/*
 * Handles Firebase's token-refresh callback by requesting the current instance token and reading
 * the device's secure Android ID.
 */
package com.pelmelor.totalsearch.fcm;

import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/* 푸쉬 토큰을 생성 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken(); // 토큰 생성
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    }
}
