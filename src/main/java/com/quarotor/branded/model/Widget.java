/*
 * Stores one page widget as a Realm row. Each field sits behind a realmGet$/realmSet$ pair from
 * the Realm proxy interface, and six of them (id, title, type, titleVisible, sortOrder, data) also
 * have a public getter and setter that call those pairs. The remaining fields (load-more URL,
 * content, bio fields, link and subtitle settings) are reachable only through the realm accessors.
 * type selects how the widget is drawn, using one of the three TYPE_ constants.
 */
package com.quarotor.branded.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_quarotor_branded_model_WidgetRealmProxyInterface;

/**
 * One widget of a page (CarbonHelper.parsePage): a titled list of article rows, a DL pager over
 * its rows, or the row of deep-link buttons, by type. Fields are reached through the Realm
 * accessor contract.
 */
public class Widget extends RealmObject implements com_quarotor_branded_model_WidgetRealmProxyInterface {
    /** A titled list of the data rows. */
    public static final int TYPE_ARTICLES = 0;
    /** A DL pager over the data rows (DLPagerAdapter). */
    public static final int TYPE_DL = 1;
    /** The row of stored DeepLinkButtons (DeepLinkButtonsAdapter); no data rows. */
    public static final int TYPE_DEEP_LINK_BUTTONS = 2;

    private String id;
    private String title;
    /**
     * Should hold one of the TYPE_ constants, though nothing here rejects other values. An int
     * defaults to 0, so an unset widget reads as TYPE_ARTICLES.
     */
    private int type;
    private boolean titleVisible;
    private String loadMoreUrl;
    private String content;
    private boolean bioVisible;
    private String bioTitle;
    private String bioDescription;
    private String bioThumbnail;
    private String bioEnhancedContent;
    private String link;
    /**
     * An int code with no constants declared here, unlike type.
     */
    private int subTitlesType;
    private boolean subTitlesVisible;
    /**
     * Nothing here keeps sortOrder unique; how ties are ordered is left to whatever query sorts on
     * it.
     */
    private int sortOrder;
    /**
     * Stays null on an instance made with new until setData is called.
     */
    private RealmList<ArticleSummary> data;

    /**
     * On a managed row, Realm's generated proxy overrides these accessors so that they read and
     * write the database. On an unmanaged object they use the fields directly.
     */
    public String realmGet$id() {
        return id;
    }

    public void realmSet$id(String value) {
        id = value;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$title(String value) {
        title = value;
    }

    public int realmGet$type() {
        return type;
    }

    public void realmSet$type(int value) {
        type = value;
    }

    public boolean realmGet$titleVisible() {
        return titleVisible;
    }

    public void realmSet$titleVisible(boolean value) {
        titleVisible = value;
    }

    public String realmGet$loadMoreUrl() {
        return loadMoreUrl;
    }

    public void realmSet$loadMoreUrl(String value) {
        loadMoreUrl = value;
    }

    public String realmGet$content() {
        return content;
    }

    public void realmSet$content(String value) {
        content = value;
    }

    public boolean realmGet$bioVisible() {
        return bioVisible;
    }

    public void realmSet$bioVisible(boolean value) {
        bioVisible = value;
    }

    public String realmGet$bioTitle() {
        return bioTitle;
    }

    public void realmSet$bioTitle(String value) {
        bioTitle = value;
    }

    public String realmGet$bioDescription() {
        return bioDescription;
    }

    public void realmSet$bioDescription(String value) {
        bioDescription = value;
    }

    public String realmGet$bioThumbnail() {
        return bioThumbnail;
    }

    public void realmSet$bioThumbnail(String value) {
        bioThumbnail = value;
    }

    public String realmGet$bioEnhancedContent() {
        return bioEnhancedContent;
    }

    public void realmSet$bioEnhancedContent(String value) {
        bioEnhancedContent = value;
    }

    public String realmGet$link() {
        return link;
    }

    public void realmSet$link(String value) {
        link = value;
    }

    public int realmGet$subTitlesType() {
        return subTitlesType;
    }

    public void realmSet$subTitlesType(int value) {
        subTitlesType = value;
    }

    public boolean realmGet$subTitlesVisible() {
        return subTitlesVisible;
    }

    public void realmSet$subTitlesVisible(boolean value) {
        subTitlesVisible = value;
    }

    public int realmGet$sortOrder() {
        return sortOrder;
    }

    public void realmSet$sortOrder(int value) {
        sortOrder = value;
    }

    public RealmList<ArticleSummary> realmGet$data() {
        return data;
    }

    /**
     * On an unmanaged widget this stores the caller's list reference itself, so later changes to
     * that list show up here.
     */
    public void realmSet$data(RealmList<ArticleSummary> value) {
        data = value;
    }

    /**
     * The public getters and setters go through the realm accessors rather than the fields, so
     * they also work on managed rows, whose Java fields are not filled.
     */
    public String getId() {
        return realmGet$id();
    }

    public void setId(String value) {
        realmSet$id(value);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String value) {
        realmSet$title(value);
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(int value) {
        realmSet$type(value);
    }

    public boolean isTitleVisible() {
        return realmGet$titleVisible();
    }

    public void setTitleVisible(boolean value) {
        realmSet$titleVisible(value);
    }

    /**
     * Read through realmGet$sortOrder like the others; an unset value is 0, so unsorted widgets
     * tie at 0.
     */
    public int getSortOrder() {
        return realmGet$sortOrder();
    }

    public void setSortOrder(int value) {
        realmSet$sortOrder(value);
    }

    public RealmList<ArticleSummary> getData() {
        return realmGet$data();
    }

    /**
     * Same path as realmSet$data, so the unmanaged-reference rule above applies here too.
     */
    public void setData(RealmList<ArticleSummary> value) {
        realmSet$data(value);
    }
}
