/*
 * Declares a paired realmGet$/realmSet$ accessor for each stored field of a widget record: id and
 * title, type codes, visibility flags, bio text, links, sort order and a list of article
 * summaries. Realm's proxy for the model implements this interface, so each get and set goes
 * through these methods rather than plain field access.
 */
package io.realm;

import com.quarotor.branded.model.ArticleSummary;

public interface com_quarotor_branded_model_WidgetRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$title();
    public int realmGet$type();
    public boolean realmGet$titleVisible();
    public String realmGet$loadMoreUrl();
    public String realmGet$content();
    public boolean realmGet$bioVisible();
    public String realmGet$bioTitle();
    public String realmGet$bioDescription();
    public String realmGet$bioThumbnail();
    public String realmGet$bioEnhancedContent();
    public String realmGet$link();
    public int realmGet$subTitlesType();
    public boolean realmGet$subTitlesVisible();
    public int realmGet$sortOrder();
    /**
     * Holds the widget's article summaries as a RealmList, which keeps its items in order.
     */
    public RealmList<ArticleSummary> realmGet$data();
    public void realmSet$id(String value);
    public void realmSet$title(String value);
    public void realmSet$type(int value);
    public void realmSet$titleVisible(boolean value);
    public void realmSet$loadMoreUrl(String value);
    public void realmSet$content(String value);
    public void realmSet$bioVisible(boolean value);
    public void realmSet$bioTitle(String value);
    public void realmSet$bioDescription(String value);
    public void realmSet$bioThumbnail(String value);
    public void realmSet$bioEnhancedContent(String value);
    public void realmSet$link(String value);
    public void realmSet$subTitlesType(int value);
    public void realmSet$subTitlesVisible(boolean value);
    public void realmSet$sortOrder(int value);
    /**
     * Takes the whole list of summaries at once, not one item.
     */
    public void realmSet$data(RealmList<ArticleSummary> value);
}
