package com.quarotor.branded.model;

/**
 * An article to load after the current one: its site path (url), title and thumbnail.
 */
public class NextArticle {
    private final String url;
    private final String title;
    private final String thumbnail;

    /**
     * Not a Realm row, so it stays readable after any Realm closes. Its fields are fixed at
     * construction.
     */
    public NextArticle(String url, String title, String thumbnail) {
        this.url = url;
        this.title = title;
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
