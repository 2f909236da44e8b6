package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * One article row of a page widget: title, link, image (and a YouTube id on video pages).
 */
public class ArticleSummary extends RealmObject {
    /**
     * These rows are held in a Widget's data list, and that list gives their order.
     */
    private String title;
    private String url;
    private String thumbnail;
    /**
     * Stays null unless set, as on rows from pages other than video pages.
     */
    private String youtubeId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }
}
