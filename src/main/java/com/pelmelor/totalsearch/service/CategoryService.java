/*
 * Manages MainActivity's search categories and the footer row of search-engine icons that load
 * pages into its WebView. initCategory restores the last used category from SimpleDao, falling
 * back to "A", finds the three category buttons and calls selectCategory. selectCategory
 * highlights one button, loads that category's icons from IconDataDao or the built-in defaults,
 * and saves the choice. A tap goes through onIconTap and pageMove, which load either the engine's
 * home page or its search URL with the typed keyword, then redraw the footer with the tapped icon
 * highlighted. initCategory must run first, because the other methods use the views and the icon
 * list it sets up.
 */
package com.pelmelor.totalsearch.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelmelor.core.dao.IconDataDao;
import com.pelmelor.core.dao.SimpleDao;
import com.pelmelor.core.domain.IconData;
import com.pelmelor.totalsearch.AppCode;
import com.pelmelor.totalsearch.MainActivity;
import com.pelmelor.totalsearch.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CategoryService {
    MainActivity activity;
    public CategoryService(MainActivity activity) {
        this.activity = activity;
    }

    LinearLayout footerIconLayout;
    View categoryTypeIconSearch;
    View categoryTypeIconMovie;
    View categoryTypeIconShopping;
    /**
     * Filled lazily from the activity the first time pageMove runs.
     */
    EditText searchKeyword;

    public void initCategory() {
        // 카테고리 로딩 (하단 아이콘 검색 엔진)
        String lastUseCategoryType = SimpleDao.getData(AppCode.APP_DB_NAME, activity, "lastUseCategoryType");
        // A null or empty stored value is treated as a first run.
        if(lastUseCategoryType == null || lastUseCategoryType.equals("")) {
            lastUseCategoryType = "A";
            SimpleDao.insertData(AppCode.APP_DB_NAME, activity, "lastUseCategoryType", "A");
        }

        footerIconLayout = (LinearLayout)activity.findViewById(R.id.footer_left_area);

        categoryTypeIconSearch = activity.findViewById(R.id.toolbar_main_btn_category_icon_search);
        categoryTypeIconMovie = activity.findViewById(R.id.toolbar_main_btn_category_icon_movie);
        categoryTypeIconShopping = activity.findViewById(R.id.toolbar_main_btn_category_icon_shopping);
        selectCategory(lastUseCategoryType);
    }

    public void selectCategory(String selectType) {
        Resources resources = activity.getResources();
        // A type other than A, B or C leaves the buttons unchanged, yet its icons are still loaded
        // and the type is still saved. The default list for such a type is empty.
        if(selectType.equals("A")) {
            categoryTypeIconSearch.setBackground(resources.getDrawable(R.drawable.ic_category_search_on));
            categoryTypeIconMovie.setBackground(resources.getDrawable(R.drawable.ic_category_movie_off));
            categoryTypeIconShopping.setBackground(resources.getDrawable(R.drawable.ic_category_shopping_off));
        }
        else if(selectType.equals("B")) {
            categoryTypeIconSearch.setBackground(resources.getDrawable(R.drawable.ic_category_search_off));
            categoryTypeIconMovie.setBackground(resources.getDrawable(R.drawable.ic_category_movie_on));
            categoryTypeIconShopping.setBackground(resources.getDrawable(R.drawable.ic_category_shopping_off));
        }
        else if(selectType.equals("C")) {
            categoryTypeIconSearch.setBackground(resources.getDrawable(R.drawable.ic_category_search_off));
            categoryTypeIconMovie.setBackground(resources.getDrawable(R.drawable.ic_category_movie_off));
            categoryTypeIconShopping.setBackground(resources.getDrawable(R.drawable.ic_category_shopping_on));
        }

        // The footer is not redrawn here. It is redrawn only by pageMove, after the next icon tap.
        footerIconList = IconDataDao.getIconDataList(AppCode.APP_DB_NAME, activity, selectType);
        if(footerIconList.size() == 0)
            footerIconList = getDefaultIconDataList(activity, selectType);
        SimpleDao.updateData(AppCode.APP_DB_NAME, activity, "lastUseCategoryType", selectType);
    }

    List<IconData> footerIconList;

    // 하단 아이콘 그리기.
    private void drawFooterIcon(IconData iconData) {
        footerIconLayout.removeAllViews();
        // 아이콘 그리기
        for(final IconData footerIcon : footerIconList) {
            Button iconButton = new Button(activity);
            // 35dp square with a 5dp margin: at density 2.0 this gives 70px with a 10px margin.
            int widthPx = getPixelFromDp(35);
            int heightPx = widthPx;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthPx, heightPx);

            int pxMargin = getPixelFromDp(5);
            layoutParams.setMargins(pxMargin, pxMargin, pxMargin, pxMargin);
            iconButton.setLayoutParams(layoutParams);
            if(iconData.getOrderNumber() == footerIcon.getOrderNumber())
                iconButton.setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(footerIcon.iconOnData, 0, footerIcon.iconOnData.length)));
            else
                iconButton.setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(footerIcon.iconOffData, 0, footerIcon.iconOffData.length)));
            footerIconLayout.addView(iconButton);
            // 아이콘 터치 이벤트 등록
            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onIconTap(footerIcon);
                }
            });
        }
    }

    private int getPixelFromDp(int dp) {
        // applyDimension returns a float, and the cast truncates it. For example, 35dp at density
        // 1.5 gives 52.5, which becomes 52.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                activity.getResources().getDisplayMetrics()
        );
    }

    /**
     * Set on every tap and read by pageMoveBySpeech.
     */
    public IconData selectedIconData;
    public void onIconTap(IconData iconData) {
        // A null argument selects the first icon of the current category.
        if(iconData == null) {
            iconData = footerIconList.get(0);
        }
        selectedIconData = iconData;
        if(!activity.speechService.isSpeechResultHide) {
            activity.speechService.changeWebViewSpeechResultFrame(true);
        }
        pageMove(iconData);
    }

    private void pageMove(IconData iconData) {
        if(searchKeyword == null)
            searchKeyword = activity.searchKeyword;
        // With no keyword, or an icon without a search URL, the engine's home page is loaded
        // instead.
        if(searchKeyword == null || searchKeyword.getText() == null || searchKeyword.getText().toString().equals("") || iconData.searchUrl == null || iconData.searchUrl.equals("")) {
            activity.webViewService.webview.loadUrl(iconData.loadUrl);
            drawFooterIcon(iconData);
        }
        else {
            try {
                activity.webViewService.webview.loadUrl(getSearchUrl(iconData, searchKeyword.getText().toString()));
                drawFooterIcon(iconData);
            } catch (UnsupportedEncodingException cause) {
                // An encoding failure skips the footer redraw, so the previous highlight stays.
                cause.printStackTrace();
            }
        }
    }

    private String getSearchUrl(IconData iconData, String keyword) throws UnsupportedEncodingException {
        // "url^횟수" 형식이면 키워드를 지정된 횟수만큼 인코딩
        String[] searchData = iconData.searchUrl.split("\\^");
        String url = "";
        if(searchData.length > 1) {
            url = searchData[0];
            // A non-numeric count throws NumberFormatException, which the callers' try does not
            // catch.
            int encodeSize = Integer.parseInt(searchData[1]);
            // For example, with count 2, "a b" becomes "a+b" after the first pass and "a%2Bb"
            // after the second. A count of 0 leaves the keyword unencoded.
            for(int i=0; i<encodeSize; i++) {
                keyword = URLEncoder.encode(keyword, "UTF-8");
            }
        }
        else {
            url = iconData.searchUrl;
            keyword = URLEncoder.encode(keyword, "UTF-8");
        }
        // The encoded keyword replaces %s. Any other % sequence in the URL is also read by
        // String.format as a format specifier.
        return String.format(url, keyword);
    }

    /**
     * Requires onIconTap to have set selectedIconData first. The keyword is encoded as pageMove
     * encodes it: once, or N times for a "url^N" search URL.
     */
    public void pageMoveBySpeech(String keyword) {
        // Unlike pageMove, this neither checks for an empty keyword nor redraws the footer.
        try {
            activity.webViewService.webview.loadUrl(getSearchUrl(selectedIconData, keyword));
        } catch (UnsupportedEncodingException cause) {
            cause.printStackTrace();
        }
    }

    /*
     * 기본 아이콘 데이터 가져오기.
     * 카테고리 분류
     * A:통합검색
     * B:동영상
     * C:쇼핑
     */
    public List<IconData> getDefaultIconDataList(Context context, String category) {
        // An unrecognised category returns this list empty.
        List<IconData> defaultList = new ArrayList<>();

        Resources resources = context.getResources();
        if(category.equals("A")) {
            Drawable naverOnDrawable = resources.getDrawable(R.drawable.footer_search_naver_on);
            Drawable naverOffDrawable = resources.getDrawable(R.drawable.footer_search_naver_off);
            // Order numbers start at 1 within each category and are what drawFooterIcon compares
            // to decide which icon is highlighted.
            defaultList.add(new IconData(1, getByteArrayFromDrawable(naverOnDrawable), getByteArrayFromDrawable(naverOffDrawable), "https://m.naver.com", "https://m.search.naver.com/search.naver?query=%s&where=m&sm=mtp_hty", "m.search.naver.com/search.naver", "query"));

            Drawable daumOnDrawable = resources.getDrawable(R.drawable.footer_search_daum_on);
            Drawable daumOffDrawable = resources.getDrawable(R.drawable.footer_search_daum_off);
            defaultList.add(new IconData(2, getByteArrayFromDrawable(daumOnDrawable), getByteArrayFromDrawable(daumOffDrawable), "http://m.daum.net", "https://m.search.daum.net/search?w=tot&nil_mtopsearch=btn&DA=YZR&q=%s", "m.search.daum.net/search", "q"));

            Drawable googleOnDrawable = resources.getDrawable(R.drawable.footer_search_google_on);
            Drawable googleOffDrawable = resources.getDrawable(R.drawable.footer_search_google_off);
            defaultList.add(new IconData(3, getByteArrayFromDrawable(googleOnDrawable), getByteArrayFromDrawable(googleOffDrawable), "http://www.google.com", "https://www.google.co.kr/webhp?sourceid=chrome-instant&ion=1&espv=2&ie=UTF-8#newwindow=1&q=%s", "www.google.co.kr/search", "q"));
        }
        else if(category.equals("B")) {
            Drawable kakaoTVOnDrawable = resources.getDrawable(R.drawable.footer_movie_kakaotv_on);
            Drawable kakaoTVOffDrawable = resources.getDrawable(R.drawable.footer_movie_kakaotv_off);
            // Category B and C entries use the longer constructor, ending with the category
            // letter.
            defaultList.add(new IconData(1, getByteArrayFromDrawable(kakaoTVOnDrawable), getByteArrayFromDrawable(kakaoTVOffDrawable), "http://tv.kakao.com/", "http://tv.kakao.com/search?q=%s", "tv.kakao.com/search", "q", null, null, "B"));

            Drawable naverTVOnDrawable = resources.getDrawable(R.drawable.footer_movie_navertv_on);
            Drawable naverTVOffDrawable = resources.getDrawable(R.drawable.footer_movie_navertv_off);
            defaultList.add(new IconData(2, getByteArrayFromDrawable(naverTVOnDrawable), getByteArrayFromDrawable(naverTVOffDrawable), "http://m.tv.naver.com/", "http://m.tv.naver.com/search?query=%s&page=1", "tv.naver.com/search", "query", null, null, "B"));
        }
        else if(category.equals("C")) {
            Drawable gmarketOnDrawable = resources.getDrawable(R.drawable.footer_shopping_gmarket_on);
            Drawable gmarketOffDrawable = resources.getDrawable(R.drawable.footer_shopping_gmarket_off);
            defaultList.add(new IconData(1, getByteArrayFromDrawable(gmarketOnDrawable), getByteArrayFromDrawable(gmarketOffDrawable), "http://mobile.gmarket.co.kr/", "http://mobile.gmarket.co.kr/Search/Search?topKeyword=%s", "gmarket.co.kr/Search", "topKeyword", null, null, "C"));

            Drawable auctionOnDrawable = resources.getDrawable(R.drawable.footer_shopping_auction_on);
            Drawable auctionOffDrawable = resources.getDrawable(R.drawable.footer_shopping_auction_off);
            defaultList.add(new IconData(2, getByteArrayFromDrawable(auctionOnDrawable), getByteArrayFromDrawable(auctionOffDrawable), "http://m.auction.co.kr/", "http://mmya.auction.co.kr/Search/#/search?keyword=%s", "auction.co.kr/Search", "keyword", "auction.co.kr/Header/GetEuckrEncodedText", "Text", "C"));

            Drawable elevenststOnDrawable = resources.getDrawable(R.drawable.footer_shopping_11st_on);
            Drawable elevenststOffDrawable = resources.getDrawable(R.drawable.footer_shopping_11st_off);
            // The search template ends in "^2", the form getSearchUrl reads as "encode the keyword
            // twice".
            defaultList.add(new IconData(3, getByteArrayFromDrawable(elevenststOnDrawable), getByteArrayFromDrawable(elevenststOffDrawable), "http://m.11st.co.kr/MW/html/mainExp.html", "http://m.11st.co.kr/MW/Search/searchProduct.tmall?searchKeyword=%s^2", "11st.co.kr/MW/Search", "searchKeyword", null, null, "C"));
        }
        return defaultList;
    }

    /**
     * The cast accepts only BitmapDrawable resources; any other drawable type throws
     * ClassCastException. The PNG bytes produced here are what drawFooterIcon decodes back with
     * BitmapFactory.
     */
    public static byte[] getByteArrayFromDrawable(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
