/*
 * Sets up the main NestedScrollWebView and keeps the app's search box in step with what the loaded
 * site searches for. The WebViewClient records http(s) page starts in history, toggles the
 * progress bar, and checks each page URL and each intercepted request against the IconData
 * selected in categoryService to pull out the search term. Downloads go to the system
 * DownloadManager with a cleaned file name, and pull-to-refresh reloads the page. initWeb must run
 * before anything touches webview.
 */
package com.pelmelor.totalsearch.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelmelor.core.domain.IconData;
import com.pelmelor.core.history.MakeHistory;
import com.pelmelor.core.webkit.NestedScrollWebView;
import com.pelmelor.core.webkit.SchemeWebViewClient;
import com.pelmelor.totalsearch.MainActivity;
import com.pelmelor.totalsearch.R;

import java.net.URLDecoder;

/**
 * 웹뷰 서비스
 */
public class WebViewService {

	MainActivity activity;

	public WebViewService(MainActivity activity) {
		this.activity = activity;
		// The Android ID is read once here and passed to history recording on each http page
		// start.
		this.androidId = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public NestedScrollWebView webview;
	SwipeRefreshLayout swipeRefresh;
	ProgressBar progressBar;
	/**
	 * Favicon of the current page: cleared at each page start and set again when the chrome client
	 * receives an icon, so it is null until the new page supplies one.
	 */
	public Bitmap faviconImage;
	String androidId;
	@SuppressLint("SetJavaScriptEnabled")
	public void initWeb(){
		webview = (NestedScrollWebView) activity.findViewById(R.id.webView);
		swipeRefresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
		progressBar = (ProgressBar) activity.findViewById(R.id.webViewProgressBar);
		// WebView 기본 세팅
		webview.defaultSetting();

		// Webview Client
		webview.setWebViewClient(new SchemeWebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// startsWith("http") admits both http and https, so other schemes are not recorded
				// in history.
				if(url.startsWith("http")) {
					MakeHistory.makeHistory(activity.getApplicationContext(), url, androidId);
				}
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				faviconImage = null;

				// Runs only when a category icon is selected; that IconData names the domain and
				// query parameter carrying the search term.
				if(activity.categoryService.selectedIconData != null) {
					checkUrlKeyword(activity.categoryService.selectedIconData, url);
				}

			}

			@Override
			public void onPageFinished(WebView view, String url){
				swipeRefresh.setRefreshing(false);
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {

				// Read once into a local so the checks and the posted Runnable use the same
				// IconData even if the selection changes meanwhile.
				final IconData tempIconData = activity.categoryService.selectedIconData;

				if ( tempIconData != null ) {
					if ( tempIconData.getAjaxDomain()!=null && !tempIconData.getAjaxDomain().equals("") ) {
						// Matches the ajax domain anywhere in the full URL; checkAjaxKeyword
						// repeats the test against the part before the query only.
						if ( url.contains(tempIconData.getAjaxDomain()) ) {
							// 웹뷰의 백그라운드 스레드에서 호출되므로 검색창은 메인 스레드에서 변경
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									checkAjaxKeyword( tempIconData, url);
								}
							});
						}
					}
				}

				// Returning null lets the WebView load the request normally; this override only
				// observes.
				return null;
			}

		});

		// 크롬
		webview.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
			}

			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
				faviconImage = icon;
			}

		});

		// 다운로드 설정
		webview.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				try {
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setMimeType(mimetype);
					request.addRequestHeader("User-Agent", userAgent);
					request.setDescription("Downloading file");
					String fileName = contentDisposition.replace("inline; filename=", "");
					fileName = fileName.replace("attachment; filename=", "");
					fileName = fileName.replaceAll("\"", "");
					fileName = fileName.replaceAll(";", "");
					fileName = toDownloadFileName(fileName, url, contentDisposition, mimetype);
					request.setTitle(fileName);
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					// Saves into the public Downloads directory, with the notification kept after
					// completion.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
					Toast.makeText(activity.getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					// Any failure while building or enqueuing lands here; it only requests
					// WRITE_EXTERNAL_STORAGE (code 110) when not granted and does not enqueue the
					// download again.
					int permissionCheck = ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if(permissionCheck != PackageManager.PERMISSION_GRANTED){
						Toast.makeText(activity.getBaseContext(), activity.getString(R.string.permission_message_write_external_storage), Toast.LENGTH_LONG).show();
						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								110);
					}
				}
			}
		});

		// 새로고침
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webview.reload();
			}
		});
		swipeRefresh.setColorSchemeResources(
				android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		// 프로그레스바 색상 적용
		Drawable drawable = progressBar.getProgressDrawable().mutate();
		drawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		progressBar.setProgressDrawable(drawable);
	}

	/**
	 * Keeps the trimmed text after the last '/' or '\'; if that is empty, "." or "..", falls back
	 * to URLUtil.guessFileName from the URL, header and MIME type. For "dir/" the tail is empty,
	 * so the guessed name is used.
	 */
	private static String toDownloadFileName(String fileName, String url, String contentDisposition, String mimetype) {
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1).trim();
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			name = URLUtil.guessFileName(url, contentDisposition, mimetype);
		}
		return name;
	}

	/**
	 * When the path before '?' contains the icon's keyword domain, scans the query for the icon's
	 * keyword parameter and writes its decoded value into activity.searchKeyword. Only the text
	 * between the first and second '?' is scanned, and pairs must split on '=' into exactly two
	 * parts, so q= and q=a=b are skipped. Decoding errors are swallowed and leave the search box
	 * unchanged.
	 */
	public void checkUrlKeyword(IconData iconData, String url){
		//검색어를 됬는지 검사한다.
		String[] splitUrl = url.split("\\?");
		if ( splitUrl.length > 1 ) {
			if ( splitUrl[0] != null && iconData.getKeywordDomain() != null ) {
				if ( splitUrl[0].contains(iconData.getKeywordDomain()) ) {

					if ( iconData.getKeywordParam() != null && !iconData.getKeywordParam().equals("") ) {
						if ( iconData.getKeywordDomain() != null && !iconData.getKeywordDomain().equals("") ) {

							String keywordParam = splitUrl[1];
							if ( keywordParam != null && !keywordParam.equals("") ) {

								String[] keywords = keywordParam.split("&");
								for ( String keyword : keywords ) {
									String[] keywordValue = keyword.split("=");

									if ( keywordValue.length == 2 ) {
										if ( keywordValue[0].equals(iconData.getKeywordParam()) ) {
											try {
												// 디코딩 횟수
												String[] searchUrlSplits = iconData.searchUrl.split("\\^");
												if(searchUrlSplits.length > 1){
													int decoingCount = Integer.parseInt(searchUrlSplits[1]);
													for(int index=0;index<decoingCount;index++){
														keywordValue[1] = URLDecoder.decode(keywordValue[1],"UTF-8");
													}
												}else {
													keywordValue[1] = URLDecoder.decode(keywordValue[1],"UTF-8");
												}
												activity.searchKeyword.setText(keywordValue[1]);
											} catch (Exception e) {
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same query scan as checkUrlKeyword but keyed by the icon's ajax domain and parameter, and
	 * run on the UI thread from shouldInterceptRequest. The value is URL-decoded exactly twice,
	 * and the search box is updated only when the text differs, so repeated requests do not reset
	 * it.
	 */
	public void checkAjaxKeyword(IconData tempIconData, String url){
		//검색어를 됬는지 검사한다.
		String[] splitUrl = url.split("\\?");
		if ( splitUrl.length > 1 ) {
			if ( splitUrl[0] != null ) {
				// Precondition: getAjaxDomain() is non-null here; shouldInterceptRequest checks it
				// is non-empty before posting.
				if ( splitUrl[0].contains(tempIconData.getAjaxDomain()) ) {

					if ( tempIconData.getAjaxParam() != null && !tempIconData.getAjaxParam().equals("") ) {
						if ( tempIconData.getAjaxDomain() != null && !tempIconData.getAjaxDomain().equals("") ) {

							String keywordParam = splitUrl[1];
							if ( keywordParam != null && !keywordParam.equals("") ) {

								String[] keywords = keywordParam.split("&");
								for ( String keyword : keywords ) {
									String[] keywordValue = keyword.split("=");

									if ( keywordValue.length == 2 ) {
										if ( keywordValue[0].equals(tempIconData.getAjaxParam()) ) {
											try {
												// For example a%2520b becomes a%20b, then a b. A
												// value with a '%' that is not a valid escape makes
												// decode throw; the error is printed and the search
												// box is left as is.
												String ajaxKeyword = URLDecoder.decode(keywordValue[1], "UTF-8");
												ajaxKeyword = URLDecoder.decode(ajaxKeyword, "UTF-8");

												if ( !activity.searchKeyword.getText().toString().equals( ajaxKeyword ) ) {
													activity.searchKeyword.setText(ajaxKeyword);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}



}
