/*
 * Value holder for one saved bookmark: the constructor sets all five fields and the getters read
 * them back. There are no setters, so the fields are never reassigned after construction, and no
 * getter exposes date.
 */
package com.pelmelor.core.domain;

import android.graphics.Bitmap;

/**
 * One row of tBookmark; date is the epoch milliseconds it was saved at.
 */
public class Bookmark {
    private int id;
    private Bitmap favicon;
    private String title;
    private String url;
    private long date;

    public Bookmark(int id, Bitmap favicon, String title, String url, long date) {
        this.id = id;
        this.favicon = favicon;
        this.title = title;
        this.url = url;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
