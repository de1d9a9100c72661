/*
 * Shared sender for the ad-server log classes in this package: posts a JSON object to a path on
 * the ad server and returns before the request completes.
 */
package com.pelmelor.totalsearch.http;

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
 * Posts a log entry to the ad server and forgets it; a failed log is dropped.
 */
class AdServerHttp {

    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * path is appended to the host as is, so it must start with a slash, e.g.
     * "/appCmd/speechLog.ajax".
     */
    static void post(String path, JSONObject param) {
        Request request = new Request.Builder()
                .url("http://ads.service.example" + path)
                .post(RequestBody.create(JSON, param.toString()))
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing releases the connection; the reply is not read.
                response.close();
            }
        });
    }
}
