package com.pelmelor.core.domain;

/**
 * One row of tPush. date is kept as text, as PushDao stores and sorts it.
 */
public class Push {
    public int id;
    public String type;
    public String title;
    public String content;
    public String link;
    public String imageUrl;
    public String date;

    public Push(int id, String type, String title, String content, String link, String imageUrl, String date) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.content = content;
        this.link = link;
        this.imageUrl = imageUrl;
        this.date = date;
    }

    /**
     * updateDate as the server sends it, kept as that number's text.
     */
    public Push(int id, String type, String title, String content, String link, String imageUrl, long updateDate) {
        this(id, type, title, content, link, imageUrl, String.valueOf(updateDate));
    }
}
