/*
 * Splash screen shown at launch. onCreate starts three background requests that are not awaited: a
 * start notice to the app server, an icon sync that caches icon data and its version in the local
 * database, and a sync of the push list. It then reads the "authCheck" flag. Until the flag is
 * "Y", a permission notice is shown, and confirming it stores "Y" and continues. The upgrade check
 * then either shows an update dialog or, on any other reply or on failure, opens MainActivity
 * after a one-second delay. OkHttp callbacks run off the main thread, so UI work goes through the
 * handler.
 */
package com.pelmelor.totalsearch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelmelor.core.dao.IconDataDao;
import com.pelmelor.core.dao.PushDao;
import com.pelmelor.core.dao.SimpleDao;
import com.pelmelor.core.domain.IconData;
import com.pelmelor.core.domain.Push;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File            : IntroActivity.java
 * Description     : 인트로 액티비티
 */

public class IntroActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main thread. Callbacks post dialog and navigation work through
     * it, so it must exist before runUpgradeCheck can reply.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // Must be set before any request is sent, because moveNextActivity and the upgrade
        // callback both use it.
        handler = new Handler();

        // 앱 시작명령어 전송
        sendAppStartCmd();

        // 아이콘 관련 명령어 전송
        sendOptionCmd();

        // 푸시정보 동기화
        sendAppPushUserList();

        //권한 체크
        String check = SimpleDao.getData(AppCode.APP_DB_NAME, this, "authCheck");

        // A missing flag (null on first launch) or any value other than "Y" shows the permission
        // notice before the upgrade check.
        if (check != null && check.equals("Y")) {
            runUpgradeCheck();
        } else {
            showCheckAuthDialog();
        }
    }

    /**
     * Posts appCode and the major and minor version numbers. Every outcome except an "upgrade"
     * reply leads to moveNextActivity, so the splash screen cannot get stuck.
     */
    private void runUpgradeCheck() {
        RequestBody body = RequestBody.create(JSON, getUpgradParam());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With a one-second connect timeout, an unreachable server fails fast and the app moves on
        // to the main screen quickly.
        builder.connectTimeout(1, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url("http://" + AppCode.APP_DOMAIN + "/appCmd/checkUpgrad.ajax")
                .post(body)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    moveNextActivity();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseTxt = response.body().string();

                    // Only the exact text "upgrade" triggers the dialog. Any other reply,
                    // including an empty body, continues to the main screen.
                    if (responseTxt.equals("upgrade")) {
                        // 다이얼로그는 메인 스레드에서 띄움
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showUpgradAlert();
                            }
                        });
                    } else {
                        // Safe to call from this background thread, because moveNextActivity only
                        // posts to the main-thread handler.
                        moveNextActivity();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            moveNextActivity();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must pick update or
     * cancel.
     */
    private void showUpgradAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("검색모음 앱이 업데이트 되었습니다.")
                .setCancelable(false)
                .setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Opens the app's store page and then finishes without going to the main
                        // screen.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelmelor.totalsearch"));
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        moveNextActivity();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Finishing after startActivity takes the splash screen off the back stack, so pressing back
     * from the main screen does not return here.
     */
    private void moveNextActivity() {
        // 1초간 인트로 화면이 보이게 한후.. 메인 액티비티로 넘김
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    /**
     * Splits versionName on dots and sends the first two parts as integers. For example, "2.5.1"
     * gives mainVersion 2 and subVersion 5, and the third part is ignored.
     */
    private String getUpgradParam() {
        JSONObject param = new JSONObject();

        try {
            String[] arrVersion = getAppVersion(IntroActivity.this).split("\\.");
            param.put("appCode", AppCode.APP_CODE);
            param.put("mainVersion", Integer.parseInt(arrVersion[0]));
            param.put("subVersion", Integer.parseInt(arrVersion[1]));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param.toString();
    }

    /**
     * Returns "" if the package lookup throws.
     */
    private String getAppVersion(Context context) {
        String result = "";

        try {
            result = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 앱이 시작됬다고 서버에 명령어 전송
     */
    private void sendAppStartCmd() {
        // Fire-and-forget: the outcome of this request does not affect the rest of startup.
        RequestBody body = RequestBody.create(JSON, getDefaultParam());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://" + AppCode.APP_DOMAIN + "/appCmd/appStartV2.ajax")
                .post(body)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is closed without being read, which releases the connection, since
                    // the reply is not used.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The FCM token can be null before Firebase has produced one. In that case JSONObject.put
     * removes the key, so "token" is left out of the request.
     */
    private String getDefaultParam() {
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String token = FirebaseInstanceId.getInstance().getToken();
        JSONObject param = new JSONObject();

        try {
            param.put("appCode", AppCode.APP_CODE);
            param.put("deviceId", androidId);
            param.put("token", token);
            param.put("deviceType", "A");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param.toString();
    }

    /**
     * Sends the cached icon version. A non-empty icon list in the reply replaces the stored icons
     * and the version.
     */
    private void sendOptionCmd() {
        RequestBody body = RequestBody.create(JSON, getOptionParam());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://" + AppCode.APP_DOMAIN + "/appCmd/appIconV2.ajax")
                .post(body)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseTxt = response.body().string();
                    // The list is saved only after the whole loop succeeds. A missing field or bad
                    // Base64 in any entry drops the entire update silently and keeps the cached
                    // data.
                    try {
                        JSONObject resultSet = new JSONObject(responseTxt);
                        // getString turns the value into text before it is parsed, so this works
                        // whether the server sends a JSON array or a string holding one.
                        JSONArray iconList = new JSONArray(resultSet.getString("iconDataList"));
                        List<IconData> iconDataList = new ArrayList<>();

                        for (int i = 0; i < iconList.length(); i++) {
                            JSONObject iconObject = iconList.getJSONObject(i);

                            // Each entry carries its on and off images as Base64 text, decoded
                            // here to raw bytes for storage.
                            byte[] iconOnData = Base64.decode(iconObject.getString("iconOnData"), Base64.DEFAULT);
                            byte[] iconOffData = Base64.decode(iconObject.getString("iconOffData"), Base64.DEFAULT);

                            IconData iconData = new IconData(
                                    iconObject.getInt("orderNumber"),
                                    iconOnData,
                                    iconOffData,
                                    iconObject.getString("loadUrl"),
                                    iconObject.getString("searchUrl"),
                                    iconObject.getString("keywordDomain"),
                                    iconObject.getString("keywordParam"),
                                    iconObject.getString("ajaxDomain"),
                                    iconObject.getString("ajaxParam"),
                                    iconObject.getString("categoryType")
                            );

                            iconDataList.add(iconData);
                        }

                        // An empty reply leaves both the cached icons and the stored version
                        // unchanged, so the next launch sends the old version again.
                        if (iconDataList.size() > 0) { // 받은 데이터가 있으면 새로운 데이터와 아이콘 버전 저장
                            IconDataDao.setIconDataList(AppCode.APP_DB_NAME, IntroActivity.this, iconDataList);
                            SimpleDao.updateData(AppCode.APP_DB_NAME, IntroActivity.this, "iconVersion", resultSet.getString("iconVersion"));
                        }

                    } catch (Exception e) {

                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getOptionParam() {
        // Null on first launch, in which case put omits "iconVersion" from the request.
        String iconVersion = SimpleDao.getData(AppCode.APP_DB_NAME, this, "iconVersion");
        JSONObject param = new JSONObject();

        try {
            param.put("appCode", AppCode.APP_CODE);
            param.put("iconVersion", iconVersion);
            param.put("appVersion", getAppVersion(IntroActivity.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param.toString();
    }


    /**
     * Plain GET with appCode as a query parameter; it needs no request body.
     */
    private void sendAppPushUserList() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://" + AppCode.APP_DOMAIN + "/appCmd/getAppPushUserList.ajax?appCode=" + AppCode.APP_CODE)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseTxt = response.body().string();

                    try {
                        JSONArray responseArray = new JSONArray(responseTxt);
                        List<Push> pushList = new ArrayList<Push>();

                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject pushItem = responseArray.getJSONObject(i);

                            String link = pushItem.getString("link");

                            // Fills in placeholders. For example, a link ending
                            // "?id={{androidId}}&a={{appCode}}" becomes this device's ANDROID_ID
                            // and "a=totalSearch".
                            if (link != null && !link.equals("")) {
                                link = link.replace(
                                        "{{androidId}}"
                                        , Settings.Secure.getString(
                                                IntroActivity.this.getContentResolver(),
                                                Settings.Secure.ANDROID_ID)
                                ).replace("{{appCode}}", AppCode.APP_CODE);
                            }

                            pushList.add(new Push(
                                    pushItem.getInt("id"),
                                    pushItem.getString("type"),
                                    pushItem.getString("title"),
                                    pushItem.getString("content"),
                                    link,
                                    pushItem.getString("imageUrl"),
                                    pushItem.getLong("updateDate")
                            ));
                        }

                        // Stored only when the server returned at least one entry, so an empty
                        // array keeps the existing push data.
                        if (pushList.size() > 0) {
                            PushDao.setPushList(AppCode.APP_DB_NAME, IntroActivity.this, pushList);
                        }

                    } catch (Exception e) {

                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Kept as fields so the dialog and its text view are built once and reused if the notice is
     * shown again.
     */
    TextView checkAuthBody;
    AlertDialog checkAuthDialog;

    private void showCheckAuthDialog() {
        // Built once on first use. Later calls only show the existing dialog.
        if (checkAuthDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_check_auth, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            checkAuthDialog = builder.create();
            checkAuthDialog.setCancelable(false);

            if (checkAuthBody == null) {
                checkAuthBody = (TextView) dialogView.findViewById(R.id.dialog_check_auth_text_view_body);
            }

            String sourceString = "* <b>선택적 접근 권한</b><br/><br/>" +
                    "허용하지 않아도 일부 기능을 제외한 서비스 이용이 가능합니다.<br/><br/>" +
                    "- <b>마이크</b><br/>음성인식을 통한 검색을 할 수 있습니다.<br/><br/>" +
                    "- <b>저장</b><br/>웹페이지에서 파일을 기기에 저장 할 수 있습니다.<br/>";

            Spanned textSpan;
            // Html.fromHtml(String) is deprecated from API 24 (N), so newer devices use the flag
            // version with legacy mode, which gives the same rendering.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                textSpan = Html.fromHtml(sourceString);
            } else {
                textSpan = Html.fromHtml(sourceString, Html.FROM_HTML_MODE_LEGACY);
            }
            checkAuthBody.setText(textSpan);
        }


        checkAuthDialog.show();
    }

    /**
     * Takes a View, the signature a layout onClick handler needs. It inserts "authCheck" = "Y"
     * when no row exists and updates any other value, so the notice is skipped on later launches.
     */
    public void hideCheckAuthDialog(View v) {
        String check = SimpleDao.getData(AppCode.APP_DB_NAME, this, "authCheck");

        if (check == null) {
            SimpleDao.insertData(AppCode.APP_DB_NAME, this, "authCheck", "Y");
        } else {
            if (!check.equals("Y")) {
                SimpleDao.updateData(AppCode.APP_DB_NAME, this, "authCheck", "Y");
            }
        }

        if (checkAuthDialog != null) {
            checkAuthDialog.dismiss();
        }

        // Startup continues only after the flag has been saved and the dialog closed.
        runUpgradeCheck();
    }

    /**
     * Content type for every POST body built in this class. It is set when the class loads, before
     * onCreate runs.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
