/*
 * Drives voice search from a floating microphone button: it starts an Android SpeechRecognizer,
 * takes the first recognized phrase, logs it, puts it into the search box, and posts it to the ad
 * keyword endpoint. A 200 reply is parsed into AdKeyword rows and handed through a Handler to the
 * thread that built this object, which either draws the ad result panel or falls back to the
 * category screen. A failed or non-200 reply instead navigates by the spoken text on the web
 * view's thread. initSpeech must run before startSpeech or drawAdScreen, since it looks up the
 * views they use. isSpeechRunning and isSpeechResultHide keep a single recognizer alive and the
 * two frames toggled in step.
 */
package com.pelmelor.totalsearch.service;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmelor.totalsearch.AppCode;
import com.pelmelor.totalsearch.MainActivity;
import com.pelmelor.totalsearch.R;
import com.pelmelor.totalsearch.adKeyword.AdKeyword;
import com.pelmelor.totalsearch.http.AdTouchLogHttp;
import com.pelmelor.totalsearch.http.SpeechLogHttp;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * 음성검색 서비스
 */
public class SpeechService {
	/**
	 * Host activity; its webViewService and categoryService are also reached through it, so both
	 * must exist before speech results or ad replies arrive.
	 */
	MainActivity activity;

	/**
	 * 생성자
	 * @param activity
	 */
	public SpeechService(MainActivity activity){
		this.activity = activity;
	}

	RelativeLayout webViewFrame;
	RelativeLayout speechResultFrame;
	AppBarLayout appBarLayoutMain;
	Toolbar toolbarMain;
	FloatingActionButton floatingActionBtn;
	/**
	 * Set when a recognizer is created and cleared by onResults or onError; startSpeech ignores
	 * taps while it is true, so only one recognizer listens at a time.
	 */
	boolean isSpeechRunning = false;
	/**
	 * 음성인식 초기화
	 */
	public void initSpeech(){
		//페이지 초기화
		webViewFrame = (RelativeLayout)activity.findViewById(R.id.webViewFrame);
		speechResultFrame = (RelativeLayout)activity.findViewById(R.id.speechResultFrame);
		appBarLayoutMain = (AppBarLayout)activity.findViewById(R.id.appBarLayout_main);
		toolbarMain = (Toolbar)activity.findViewById(R.id.toolbar_main);
		// The result frame starts hidden, matching isSpeechResultHide's initial true, so the first
		// changeWebViewSpeechResultFrame(false) takes effect.
		speechResultFrame.setVisibility(View.GONE);

		floatingActionBtn = (FloatingActionButton) activity.findViewById(R.id.floating_mike);
		floatingActionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startSpeech();
			}
		});
	}

	/**
	 * 음성인식 시작
	 */
	AnimationDrawable floatingActionAnimationDrawable;
	/**
	 * Passes three gates in order: recognizer availability (otherwise opens the Play Store page
	 * for the Google app and stops), RECORD_AUDIO permission (otherwise only requests it with code
	 * 1 and does not listen on this call), and isSpeechRunning. A fresh SpeechRecognizer is
	 * created each session because onResults and onError destroy the previous one.
	 */
	public void startSpeech(){
		if(!SpeechRecognizer.isRecognitionAvailable(activity.getApplicationContext())){
			Toast.makeText(activity,"음성인식을 위해 Google 애플리케이션이 필요합니다.",Toast.LENGTH_LONG).show();
			Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
			String url = "market://details?id=com.google.android.googlequicksearchbox";
			playStoreIntent.setData(Uri.parse(url));
			activity.webViewService.webview.getContext().startActivity(playStoreIntent);
			return;
		}
		// The Korean-language recognition intent is built once and reused across sessions.
		if(speechIntent == null) {
			speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
		}

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(activity,"음성인식을 위해 동의가 필요합니다.",Toast.LENGTH_LONG).show();
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.RECORD_AUDIO},
					1);
		} else {
			// The animated microphone drawable is loaded once and swapped onto the button while
			// listening; onResults and onError stop it and restore the static icon.
			if(floatingActionAnimationDrawable == null) {
				floatingActionAnimationDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.ani_ic_mike);
			}
			if(isSpeechRunning == false){
				isSpeechRunning = true;
				floatingActionBtn.setImageDrawable(floatingActionAnimationDrawable);
				floatingActionAnimationDrawable.start();
				recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
				recognizer.setRecognitionListener(recognitionListener);
				recognizer.startListening(speechIntent);
			}
		}
	}

	Intent speechIntent;
	public SpeechRecognizer recognizer;

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that constructed this service, moving the OkHttp result back there before views are touched.
	 * An empty list, which is also what a parse failure yields, goes to onIconTap(null) instead of
	 * the ad panel.
	 */
	final Handler onWebViewSpeechResultFrameHandler = new Handler() {
		public void handleMessage(Message msg) {
			List<AdKeyword> listAdKeyword = (List<AdKeyword>) msg.obj;
			if(listAdKeyword == null || listAdKeyword.size() == 0){
				activity.categoryService.onIconTap(null);
			}else{
				drawAdScreen(listAdKeyword);
			}
		};
	};

	/**
	 * 광고검색어 요청
	 * @param speechText
	 */

	private String androidId;
	/**
	 * Sends the spoken text asynchronously; a network failure and any status other than 200 both
	 * fall back to pageMoveBySpeechText, and the catch covers failures while enqueuing. Only a 200
	 * reply reaches the handler, even if it parses to nothing.
	 */
	public void getAdKeyword(final String speechText){
		RequestBody body = RequestBody.create(JSON, getAdKeywordParam(speechText));
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url("http://ads.service.example/appCmd/adKeyword.ajax")
				.post(body)
				.build();


		try{
			client.newCall(request).enqueue(new Callback(){

				@Override
				public void onFailure(final Call call, IOException e) {
					pageMoveBySpeechText(speechText);
				}
				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					if( response.code() != 200 ){
						response.close();
						pageMoveBySpeechText(speechText);
					}else{
						// Reading the body as a string consumes and closes it, so this branch
						// needs no explicit close.
						String responseResult = response.body().string();
						List<AdKeyword> listAdKeyword = paserAdKeyword(responseResult);

						Message msg = onWebViewSpeechResultFrameHandler.obtainMessage();
						msg.obj = listAdKeyword;
						onWebViewSpeechResultFrameHandler.sendMessage(msg);
					}

				}
			});
		}catch (Exception ex){
			pageMoveBySpeechText(speechText);
			ex.printStackTrace();
		}

	}

	/**
	 * Media type for the JSON body of the ad keyword POST.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Builds {"deviceType":"A","deviceId":<Android ID>,"keyword":<text>}; the Android ID is read
	 * once and cached in androidId, which drawAdScreen also fills. A JSONException is only
	 * printed, so the returned JSON may lack the later keys.
	 */
	public String getAdKeywordParam(String keyword){
		if(androidId == null){
			androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("deviceType","A");
			jsonData.put("deviceId",androidId);
			jsonData.put("keyword",keyword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData.toString();
	}

	/**
	 * Expects a JSON array of objects. keywordInfoId, keywordName, rank, title and adView are
	 * required: a missing one throws, and since the try wraps the whole loop, parsing stops there
	 * but keeps entries already added. For example, if the third of five entries lacks title, two
	 * ads are returned. Invalid JSON yields an empty list, never null.
	 */
	public List<AdKeyword> paserAdKeyword(String result){
		List<AdKeyword> listAdKeyword = new ArrayList<AdKeyword>();

		try {
			JSONArray jsonArray = new JSONArray(result);

			for(int index=0;index<jsonArray.length();index++){
				JSONObject jsonData = jsonArray.getJSONObject(index);
				AdKeyword adKeyword = new AdKeyword();
				adKeyword.keywordInfoId = jsonData.getLong("keywordInfoId");
				adKeyword.keywordName = jsonData.getString("keywordName");
				adKeyword.rank = jsonData.getInt("rank");
				adKeyword.title = jsonData.getString("title");
				// An absent or JSON-null description becomes an empty string, while the other
				// optional fields become null; drawAdScreen hides the phone, web and map buttons
				// when theirs is null.
				adKeyword.description = (jsonData.has("description") && !jsonData.isNull("description"))? jsonData.getString("description") : "";
				adKeyword.imagePath = (jsonData.has("imagePath") && !jsonData.isNull("imagePath"))? jsonData.getString("imagePath") : null;
				adKeyword.telNumber = (jsonData.has("telNumber") && !jsonData.isNull("telNumber"))? jsonData.getString("telNumber") : null;
				adKeyword.linkUrl = (jsonData.has("linkUrl") && !jsonData.isNull("linkUrl"))? jsonData.getString("linkUrl") : null;
				adKeyword.address = (jsonData.has("address") && !jsonData.isNull("address"))? jsonData.getString("address") : null;
				adKeyword.adView = jsonData.getString("adView");
				listAdKeyword.add(adKeyword);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listAdKeyword;
	}


	/**
	 * Tracks which frame is visible; true means the web view is shown.
	 * changeWebViewSpeechResultFrame compares against it to skip repeated calls.
	 */
	public boolean isSpeechResultHide =  true;
	private RecognitionListener recognitionListener = new RecognitionListener() {
		public void onBeginningOfSpeech() {
		}

		public void onBufferReceived(byte[] buffer) {
		}

		public void onEndOfSpeech() {
		}

		// Resets the button and running flag and destroys the recognizer, so the next tap creates
		// a new one. onResults also routes an empty match list here.
		public void onError(int error) {
			Toast.makeText(activity,"음석인식 실패! 다시 시도해 주세요.",Toast.LENGTH_SHORT).show();
			floatingActionAnimationDrawable.stop();
			floatingActionBtn.setImageResource(R.drawable.ic_floating_mike);
			isSpeechRunning = false;
			if(recognizer != null){
				recognizer.destroy();
				recognizer = null;
			}
		}

		public void onEvent(int eventType, Bundle bundle) {

		}

		public void onPartialResults(Bundle partialResults) {
		}

		public void onReadyForSpeech(Bundle arg0) {
		}

		public void onResults(Bundle results) {

			ArrayList<String> matches = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if(matches == null || matches.size() == 0){
				onError(SpeechRecognizer.ERROR_NO_MATCH);
				return;
			}

			// Only the first candidate is used; the rest are ignored.
			String speechText = matches.get(0);

			recognizer.stopListening();

			if(recognizer != null){
				recognizer.destroy();
				recognizer = null;
			}


			// The device's Android ID is sent with the spoken text to the speech log.
			String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			SpeechLogHttp.send(androidId,speechText);
			activity.categoryService.searchKeyword.setText(speechText);

			// Starts the ad lookup; its reply arrives later on another thread, so the button is
			// reset below without waiting for it.
			getAdKeyword(speechText);


			floatingActionAnimationDrawable.stop();
			floatingActionBtn.setImageResource(R.drawable.ic_floating_mike);
			isSpeechRunning = false;
		}


		public void onRmsChanged(float rmsdB) {
		}

	};

	/**
	 * Posts to the web view's message queue so pageMoveBySpeech runs on the UI thread even when
	 * called from OkHttp's callback thread.
	 */
	public void pageMoveBySpeechText(final String speechText){
		activity.webViewService.webview.post(new Runnable() {
			@Override
			public void run() {
				activity.categoryService.pageMoveBySpeech(speechText);
			}
		});
	}

	LinearLayout adKeywordLayout;
	/**
	 * Rebuilds the ad panel from scratch: clears old rows, inflates one layout_adkeyword row per
	 * ad, then switches to the result frame. Each action button logs a touch through
	 * AdTouchLogHttp with type "P", "U" or "M" for the phone, web and map buttons before acting,
	 * then switches back to the web view.
	 */
	public void drawAdScreen(List<AdKeyword> listAdKeyword){
		if(androidId == null){
			androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if(adKeywordLayout == null){
			adKeywordLayout = (LinearLayout) activity.findViewById(R.id.adKeywordLayout);

		}
		adKeywordLayout.removeAllViews();
		for(final AdKeyword adKeyword: listAdKeyword){
			LinearLayout adKeywordChild = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.layout_adkeyword, null);

			// 광고 표시
			if(adKeyword.adView.equals("Y")){
				adKeywordChild.findViewById(R.id.adkeyword_ad_image).setVisibility(View.VISIBLE);
			}else{
				adKeywordChild.findViewById(R.id.adkeyword_ad_image).setVisibility(View.GONE);
			}

			// 이미지
			if(adKeyword.imagePath != null && !adKeyword.imagePath.equals("")) {
				((ImageView)adKeywordChild.findViewById(R.id.adkeyword_title_image)).setImageResource(R.drawable.ad_loading);
				// The loading placeholder is set first so the row shows it until Picasso fills the
				// image; a null or empty imagePath shows the no-image drawable instead.
				Picasso.with(activity)
						.load("http://ads.service.example/appCmd/image?fileName="+adKeyword.imagePath)
						.into((ImageView)adKeywordChild.findViewById(R.id.adkeyword_title_image));
			}else{
				((ImageView)adKeywordChild.findViewById(R.id.adkeyword_title_image)).setImageResource(R.drawable.ad_no_image);
			}

			// 타이블
			((TextView)adKeywordChild.findViewById(R.id.adkeyword_title)).setText((adKeyword.title==null? "":adKeyword.title));
			// 설명
			((TextView)adKeywordChild.findViewById(R.id.adkeyword_description)).setText((adKeyword.description==null? "":adKeyword.description));
			// 전화
			if(adKeyword.telNumber != null) {
				adKeywordChild.findViewById(R.id.adkeyword_btn_phone).setVisibility(View.VISIBLE);
				adKeywordChild.findViewById(R.id.adkeyword_btn_phone).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dialing needs CALL_PHONE; without it the tap only requests the
						// permission with code 1000, and nothing is logged or dialed on that tap.
						int permissionCallPhone = ContextCompat.checkSelfPermission(activity,Manifest.permission.CALL_PHONE);
						if(permissionCallPhone != PackageManager.PERMISSION_GRANTED){
							Toast.makeText(activity.getBaseContext(), activity.getString(R.string.permission_call_phone), Toast.LENGTH_LONG).show();
							ActivityCompat.requestPermissions(activity,
									new String[]{ Manifest.permission.CALL_PHONE },
									1000);
						}else{
							AdTouchLogHttp.send(androidId,adKeyword.keywordName,adKeyword.keywordInfoId,"P");
							String url = "tel:" + adKeyword.telNumber;
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							activity.startActivity(intent);
							changeWebViewSpeechResultFrame(true);
						}
					}
				});
			}else{
				adKeywordChild.findViewById(R.id.adkeyword_btn_phone).setVisibility(View.GONE);
			}

			// 광고페이지
			if(adKeyword.linkUrl != null) {
				adKeywordChild.findViewById(R.id.adkeyword_btn_web).setVisibility(View.VISIBLE);
				adKeywordChild.findViewById(R.id.adkeyword_btn_web).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AdTouchLogHttp.send(androidId,adKeyword.keywordName,adKeyword.keywordInfoId,"U");
						activity.webViewService.webview.loadUrl(adKeyword.linkUrl);
						changeWebViewSpeechResultFrame(true);
					}
				});
			}else{
				adKeywordChild.findViewById(R.id.adkeyword_btn_web).setVisibility(View.GONE);
			}

			// 지도
			if(adKeyword.address != null) {
				adKeywordChild.findViewById(R.id.adkeyword_btn_map).setVisibility(View.VISIBLE);
				adKeywordChild.findViewById(R.id.adkeyword_btn_map).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AdTouchLogHttp.send(androidId,adKeyword.keywordName,adKeyword.keywordInfoId,"M");
						// The address is URI-encoded, formatted into AppCode.MAP_URL_FORMAT and
						// loaded in the web view.
						activity.webViewService.webview.loadUrl(String.format(AppCode.MAP_URL_FORMAT, Uri.encode(adKeyword.address)));
						changeWebViewSpeechResultFrame(true);
					}
				});
			}else{
				adKeywordChild.findViewById(R.id.adkeyword_btn_map).setVisibility(View.GONE);
			}

			adKeywordLayout.addView(adKeywordChild);

			// Runs once per row, but after the first call the state check in
			// changeWebViewSpeechResultFrame turns the rest into no-ops.
			changeWebViewSpeechResultFrame(false);
		}
	}

	/**
	 * Showing results hides the web frame, clears the toolbar's scroll flags and removes the
	 * AppBarLayout behavior so the toolbar stays fixed, then calls animateNavigation(false) on the
	 * web view. Hiding restores scroll|enterAlways and a new AppBarLayout.Behavior. The early
	 * return keeps these layout changes from being reapplied when already in the requested state.
	 */
	public void changeWebViewSpeechResultFrame(boolean isResultHide){
		if(isSpeechResultHide == isResultHide){
			return;
		}

		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbarMain.getLayoutParams();
		CoordinatorLayout.LayoutParams bottomParams = (CoordinatorLayout.LayoutParams) appBarLayoutMain.getLayoutParams();

		if(!isResultHide){
			webViewFrame.setVisibility(View.GONE);
			speechResultFrame.setVisibility(View.VISIBLE);
			params.setScrollFlags(0);
			bottomParams.setBehavior(null);
			activity.webViewService.webview.animateNavigation(false);
		}else{
			webViewFrame.setVisibility(View.VISIBLE);
			speechResultFrame.setVisibility(View.GONE);
			params.setScrollFlags(
					AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
					AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
			bottomParams.setBehavior(new AppBarLayout.Behavior());
		}

		isSpeechResultHide = isResultHide;
	}



}
