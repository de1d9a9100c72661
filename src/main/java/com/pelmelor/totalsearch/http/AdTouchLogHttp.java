/*
 * Builds the touch-log JSON for an ad button and sends it through AdServerHttp.
 */
package com.pelmelor.totalsearch.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 광고 버튼 터치 로그 전송. touchType: P(전화), U(홈페이지), M(지도)
 */
public class AdTouchLogHttp {

    /**
     * org.json drops a key whose put value is null, so a null keywordInfoId or keywordName leaves
     * that field out of the request.
     */
    public static void send(String androidId, String keywordName, Long keywordInfoId, String touchType) {
        JSONObject param = new JSONObject();
        try {
            param.put("deviceType", "A");
            param.put("deviceId", androidId);
            param.put("keywordName", keywordName);
            param.put("keywordInfoId", keywordInfoId);
            param.put("touchType", touchType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdServerHttp.post("/appCmd/adTouchLog.ajax", param);
    }
}
