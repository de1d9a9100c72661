/*
 * Carries one footer search engine between the server, IconDataDao and the main screen. Every
 * field is public and also has a getter. The ten-argument constructor sets them all, and the
 * seven-argument one is for entries without ajax or category data.
 */
package com.pelmelor.core.domain;

/**
 * One footer search engine of a category, as stored in tIconData. searchUrl holds one %s for the
 * keyword, optionally followed by "^N" to encode it N times.
 */
public class IconData {
    public int orderNumber;
    public byte[] iconOnData;
    public byte[] iconOffData;
    public String loadUrl;
    public String searchUrl;
    public String keywordDomain;
    public String keywordParam;
    /**
     * ajaxDomain and ajaxParam name a request address and its query parameter. When the selected
     * icon's ajaxDomain matches an intercepted request, BrowsingTest expects that parameter's
     * value to land in the search box.
     */
    public String ajaxDomain;
    public String ajaxParam;
    /**
     * Category key that IconDataDao.getIconDataList filters on, such as "A" or "B" in the tests.
     */
    public String categoryType;

    public IconData(int orderNumber, byte[] iconOnData, byte[] iconOffData, String loadUrl, String searchUrl,
                    String keywordDomain, String keywordParam) {
        // Passes null for ajaxDomain, ajaxParam and categoryType; DBHelperTest shows that null
        // ajax fields survive a save and a read.
        this(orderNumber, iconOnData, iconOffData, loadUrl, searchUrl, keywordDomain, keywordParam, null, null, null);
    }

    public IconData(int orderNumber, byte[] iconOnData, byte[] iconOffData, String loadUrl, String searchUrl,
                    String keywordDomain, String keywordParam, String ajaxDomain, String ajaxParam, String categoryType) {
        this.orderNumber = orderNumber;
        this.iconOnData = iconOnData;
        this.iconOffData = iconOffData;
        this.loadUrl = loadUrl;
        this.searchUrl = searchUrl;
        this.keywordDomain = keywordDomain;
        this.keywordParam = keywordParam;
        this.ajaxDomain = ajaxDomain;
        this.ajaxParam = ajaxParam;
        this.categoryType = categoryType;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public byte[] getIconOnData() {
        return iconOnData;
    }

    public byte[] getIconOffData() {
        return iconOffData;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getKeywordDomain() {
        return keywordDomain;
    }

    public String getKeywordParam() {
        return keywordParam;
    }

    public String getAjaxDomain() {
        return ajaxDomain;
    }

    public String getAjaxParam() {
        return ajaxParam;
    }

    public String getCategoryType() {
        return categoryType;
    }
}
