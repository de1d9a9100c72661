/*
 * Constants shared by the app's other code: app code and database name, server domains, a map
 * search URL format with one %s slot in its q parameter, a push topic name and a privacy page URL.
 */
package com.pelmelor.totalsearch;

/**
 * File            : AppCode.java
 * Description     : 각앱별로 적용이 다른 영역
 */

public class AppCode {
    public static final String APP_CODE = "totalSearch";


    public static final String APP_DB_NAME = "totalsearchdb";
    public static final String APP_DOMAIN = "app.sample-maker.example";
    public static final String AD_DOMAIN = "ad.sample-maker.example";
    public static final String MAP_URL_FORMAT = "https://m.map.daum.net/actions/searchView?q=%s&rcode=I10230700#!/LPOLLN,QNNQOPO/map/bus";
    public static final String APP_FCM_TOPIC_NOTICE = "notice_totalsearch";
    public static final String PRIVACY_URL = "http://app.sample-maker.example/link/privacy_totalSearch";

}
