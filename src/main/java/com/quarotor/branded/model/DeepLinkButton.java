package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A deep-link button of the home page: its title, the link it opens (Utility.deepLink), and its
 * icon: a remote imageUrl, or else a built-in drawable chosen by imageId (or the title).
 */
public class DeepLinkButton extends RealmObject {
    private String title;
    private String url;
    private String imageId;
    /**
     * Starts empty rather than null, so a button with no remote icon fails an emptiness check and
     * falls back to the built-in drawable.
     */
    private String imageUrl = "";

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

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
