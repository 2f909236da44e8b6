/*
 * Holds one article's fields as a Realm row, with a plain getter and setter per field and no logic
 * of its own, so each value means only what the code that fills it puts there. Field initializers
 * make title and caption start empty rather than null and zergnetId start at "-1". The two flags
 * start false and dateGMT starts at 0.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * An article as the article screen shows it (CarbonHelper.parseArticle). podHeader, podContent,
 * podFooter, authors, sponsors and dfpAdSettings hold the JSON text of the Carbon response's values;
 * dateGMT is in milliseconds; zergnetId "-1" means no Zergnet widget.
 */
public class Article extends RealmObject {
    /**
     * No primary key is declared, so nothing here keeps ids unique or non-null. Two rows with the
     * same id can coexist.
     */
    private String id;
    /**
     * Starts empty so a reader can use it without a null check, until setTitle is passed null.
     */
    private String title = "";
    private String url;
    private String date;
    /**
     * Starts at 0 when unset. As a long it has no null case, so 0 cannot be told apart from a time
     * of exactly zero milliseconds.
     */
    private long dateGMT;
    /**
     * Kept separately from date and dateGMT; nothing here sets it from either of them.
     */
    private boolean updatedDate;
    private String thumbnail;
    /**
     * Starts empty for the same reason as title; setCaption(null) replaces that default with null.
     */
    private String caption = "";
    /**
     * Plain text stored beside podHeader; nothing in this class checks that the two agree.
     */
    private String podHeaderType;
    private String podHeader;
    private String podContent;
    private String podFooter;
    private String authors;
    private String sponsors;
    private String dfpAdSettings;
    /**
     * Starts at the "-1" no-widget value, so an article whose id is never set shows none. Setting
     * null replaces the sentinel with null, which is not the same value.
     */
    private String zergnetId = "-1";
    private String facebookAppId;
    private String crossPostAttribution;
    /**
     * Both flags start false, so neither feature is switched off unless a setter says so.
     */
    private boolean disableInfiniteScroll;
    private boolean disableInArticleAdApp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Accepts any value, including null, which overrides the empty default; setCaption and
     * setZergnetId behave the same way.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getDateGMT() {
        return dateGMT;
    }

    public void setDateGMT(long dateGMT) {
        this.dateGMT = dateGMT;
    }

    public boolean isUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(boolean updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPodHeaderType() {
        return podHeaderType;
    }

    public void setPodHeaderType(String podHeaderType) {
        this.podHeaderType = podHeaderType;
    }

    public String getPodHeader() {
        return podHeader;
    }

    public void setPodHeader(String podHeader) {
        this.podHeader = podHeader;
    }

    public String getPodContent() {
        return podContent;
    }

    public void setPodContent(String podContent) {
        this.podContent = podContent;
    }

    public String getPodFooter() {
        return podFooter;
    }

    public void setPodFooter(String podFooter) {
        this.podFooter = podFooter;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public String getSponsors() {
        return sponsors;
    }

    public void setSponsors(String sponsors) {
        this.sponsors = sponsors;
    }

    public String getDfpAdSettings() {
        return dfpAdSettings;
    }

    public void setDfpAdSettings(String dfpAdSettings) {
        this.dfpAdSettings = dfpAdSettings;
    }

    public String getZergnetId() {
        return zergnetId;
    }

    public void setZergnetId(String zergnetId) {
        this.zergnetId = zergnetId;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getCrossPostAttribution() {
        return crossPostAttribution;
    }

    public void setCrossPostAttribution(String crossPostAttribution) {
        this.crossPostAttribution = crossPostAttribution;
    }

    public boolean isDisableInfiniteScroll() {
        return disableInfiniteScroll;
    }

    public void setDisableInfiniteScroll(boolean disableInfiniteScroll) {
        this.disableInfiniteScroll = disableInfiniteScroll;
    }

    public boolean isDisableInArticleAdApp() {
        return disableInArticleAdApp;
    }

    public void setDisableInArticleAdApp(boolean disableInArticleAdApp) {
        this.disableInArticleAdApp = disableInArticleAdApp;
    }
}
