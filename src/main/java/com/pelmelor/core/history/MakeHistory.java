/*
 * Sends the visited URL, the device id and the app's package name as JSON to the history endpoint,
 * asynchronously, and ignores the outcome.
 */
package com.pelmelor.core.history;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reports each visited page to the app server.
 */
public class MakeHistory {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Returns at once because the post runs on OkHttp's dispatcher threads, so it may be called
     * from the main thread, for example from a page-start callback.
     */
    public static void makeHistory(Context context, String url, String androidId) {
        JSONObject param = new JSONObject();
        try {
            param.put("deviceId", androidId);
            param.put("url", url);
            param.put("packageName", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request request = new Request.Builder()
                .url("http://app.sample-maker.example/appCmd/history.ajax")
                .post(RequestBody.create(JSON, param.toString()))
                .build();

        // A new client is built for each call; a failed request is dropped, with no retry and no
        // report.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response frees its connection; the reply body is never read.
                response.close();
            }
        });
    }
}
