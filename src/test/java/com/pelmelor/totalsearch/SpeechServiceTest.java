/*
 * Tests MainActivity's mike button against Robolectric's package manager, permissions and
 * SpeechRecognizer shadow, with ProxyServer standing in for the ad service. speak() installs a
 * recognizer, taps the mike, feeds a result and waits for the ad keyword request. Each test
 * registers its ad answer beforehand: a list, an empty list or a 500. Tests then check the toasts,
 * loaded URLs, drawn ad rows and logged requests.
 */
package com.pelmelor.totalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;

/** The mike button, the recognizer's answers and the ad results they bring. */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {

    /**
     * Host and path prefix for ProxyServer.body and count; answers are registered by path alone,
     * starting at /appCmd/.
     */
    static final String ADS = "ads.service.example/appCmd/";

    @Rule
    public ProxyServer servers = new ProxyServer();

    MainActivity main;
    ShadowWebView web;
    FloatingActionButton mike;

    @Before
    public void open() {
        // Set before the activity is built, because the requests must carry deviceId "device-3".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-3");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(main.webViewService.webview);
        mike = (FloatingActionButton) main.findViewById(R.id.floating_mike);
    }

    private void recognizerInstalled() {
        // Any service with a RecognitionService intent filter makes a recognizer available;
        // RECORD_AUDIO is granted as well so listening can start.
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(main.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(main.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Taps the mike, lets the recognizer hear the text, and returns the ad keyword request. */
    private JSONObject speak(String text) throws Exception {
        recognizerInstalled();
        mike.performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // The results go to the recognizer that the tap just created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Blocks, while running the looper, until the ad keyword request arrives, or times out
        // after 15 seconds.
        return new JSONObject(servers.body(ADS + "adKeyword.ajax"));
    }

    /**
     * Polls the WebView's last loaded URL, since the search is loaded from a network callback.
     */
    private void waitForLoad(final String url) throws Exception {
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return url.equals(web.getLastLoadedUrl());
            }
        });
    }

    @Test
    public void mikeWithoutRecognizerSendsToTheStore() {
        // With no recognizer installed, a tap shows a toast and starts a store intent for the
        // speech app instead of listening.
        mike.performClick();
        assertEquals("음성인식을 위해 Google 애플리케이션이 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.google.android.googlequicksearchbox",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void mikeWithoutMicrophonePermissionAsksForIt() {
        recognizerInstalled();
        // Denying the permission after recognizerInstalled() overrides its grant, so the tap asks
        // for RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        mike.performClick();
        assertEquals("음성인식을 위해 동의가 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void listeningAnimatesAndAnErrorResetsTheMike() {
        recognizerInstalled();
        mike.performClick();
        assertTrue(((AnimationDrawable) mike.getDrawable()).isRunning());
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("ko-KR", shadowOf(first).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // An error stops the animation and shows a failure toast, and the next tap creates a new
        // recognizer rather than reusing the first.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("음석인식 실패! 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(!(mike.getDrawable() instanceof AnimationDrawable));
        mike.performClick();
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void spokenTextIsLoggedAndItsAdsAreShownAndTheirTapsLogged() throws Exception {
        // Two ads: the first has adView Y with image, phone, link and address; the second has
        // adView N and only a title.
        servers.answer("/appCmd/adKeyword.ajax", "[{\"keywordInfoId\":7,\"keywordName\":\"피자\",\"rank\":1,\"adView\":\"Y\","
                + "\"title\":\"피자집\",\"description\":\"배달\",\"imagePath\":\"p.png\",\"telNumber\":\"021234\","
                + "\"linkUrl\":\"http://pizza.example/\",\"address\":\"서울\"},"
                + "{\"keywordInfoId\":8,\"keywordName\":\"피자\",\"rank\":2,\"adView\":\"N\",\"title\":\"동네\"}]");
        JSONObject asked = speak("피자");
        assertEquals("피자", asked.getString("keyword"));
        assertEquals("device-3", asked.getString("deviceId"));
        assertEquals("A", asked.getString("deviceType"));
        JSONObject log = new JSONObject(servers.body(ADS + "speechLog.ajax"));
        assertEquals("피자", log.getString("speechText"));
        // The spoken text also goes into the search box.
        assertEquals("피자", main.searchKeyword.getText().toString());

        final LinearLayout ads = (LinearLayout) main.findViewById(R.id.adKeywordLayout);
        // The ad rows are built after the response arrives, so the looper is run until both exist.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return ads.getChildCount() == 2;
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.speechResultFrame).getVisibility());
        View full = ads.getChildAt(0);
        View bare = ads.getChildAt(1);
        int[] shown = {R.id.adkeyword_ad_image, R.id.adkeyword_btn_phone, R.id.adkeyword_btn_web, R.id.adkeyword_btn_map};
        for (int id : shown) {
            assertEquals(View.VISIBLE, full.findViewById(id).getVisibility());
            // Each of the four controls is visible on the adView Y row and gone on the adView N
            // row.
            assertEquals(View.GONE, bare.findViewById(id).getVisibility());
        }
        // The N row's title image falls back to the ad_no_image drawable.
        assertEquals(R.drawable.ad_no_image, shadowOf(((ImageView) bare.findViewById(R.id.adkeyword_title_image)).getDrawable()).getCreatedFromResId());

        full.findViewById(R.id.adkeyword_btn_phone).performClick();
        // The first phone tap, without CALL_PHONE, only requests it; after the grant, the same tap
        // starts ACTION_DIAL with tel: plus telNumber.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        full.findViewById(R.id.adkeyword_btn_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021234", dial.getDataString());
        // The web button loads linkUrl in the WebView and hides the ad frame.
        full.findViewById(R.id.adkeyword_btn_web).performClick();
        assertEquals("http://pizza.example/", web.getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.speechResultFrame).getVisibility());
        full.findViewById(R.id.adkeyword_btn_map).performClick();
        // The map button searches the ad's address, UTF-8 encoded: "서울" becomes
        // %EC%84%9C%EC%9A%B8.
        assertTrue(web.getLastLoadedUrl().startsWith("https://m.map.daum.net/actions/searchView?q=%EC%84%9C%EC%9A%B8&"));

        // The first touch log names the tapped ad's keywordInfoId, 7, and its keyword.
        JSONObject touch = new JSONObject(servers.body(ADS + "adTouchLog.ajax"));
        assertEquals(7, touch.getLong("keywordInfoId"));
        assertEquals("피자", touch.getString("keywordName"));
        // Waits until exactly three touch-log requests have been recorded for the taps above.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return servers.count(ADS + "adTouchLog.ajax") == 3;
            }
        });
    }

    @Test
    public void noAdsRunsTheNormalSearch() throws Exception {
        // An empty ad list runs the ordinary search with the spoken text, and the ad frame stays
        // hidden.
        servers.answer("/appCmd/adKeyword.ajax", "[]");
        speak("날씨");
        // "날씨" in UTF-8 gives %EB%82%A0%EC%94%A8.
        waitForLoad("https://m.search.naver.com/search.naver?query=%EB%82%A0%EC%94%A8&where=m&sm=mtp_hty");
        assertEquals(View.GONE, main.findViewById(R.id.speechResultFrame).getVisibility());
    }

    @Test
    public void aFailedAdLookupSearchesTheSpokenTextEncodedAsTheEngineAsks() throws Exception {
        // A 500 from the ad lookup leads to the same ordinary search as no ads.
        servers.answer("/appCmd/adKeyword.ajax", new MockResponse().setResponseCode(500));
        speak("날씨");
        waitForLoad("https://m.search.naver.com/search.naver?query=%EB%82%A0%EC%94%A8&where=m&sm=mtp_hty");
        // Selects the third built-in "C" engine, which encodes twice: "a b" becomes "a+b", then
        // "a%2Bb".
        main.categoryService.selectedIconData = main.categoryService.getDefaultIconDataList(main, "C").get(2);
        speak("a b");
        waitForLoad("http://m.11st.co.kr/MW/Search/searchProduct.tmall?searchKeyword=a%2Bb");
    }
}
