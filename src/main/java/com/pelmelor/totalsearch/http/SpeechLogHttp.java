/*
 * Logs one recognized speech text, with the device id, to the ad server through AdServerHttp,
 * without waiting for the reply.
 */
package com.pelmelor.totalsearch.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 음성인식 결과 로그 전송
 */
public class SpeechLogHttp {

    /**
     * A null speechText leaves its key out.
     */
    public static void send(String androidId, String speechText) {
        JSONObject param = new JSONObject();
        try {
            param.put("deviceType", "A");
            param.put("deviceId", androidId);
            param.put("speechText", speechText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdServerHttp.post("/appCmd/speechLog.ajax", param);
    }
}
