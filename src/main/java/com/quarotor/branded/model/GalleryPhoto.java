/*
 * Carries one gallery photo's image URL, texts, position and orientation as an immutable value.
 * All six fields are final and set only by the constructor, and Serializable lets the object
 * travel in a Bundle.
 */
package com.quarotor.branded.model;

import java.io.Serializable;

/**
 * One photo of a gallery, passed to the gallery screen in its arguments.
 */
public class GalleryPhoto implements Serializable {
    private final String imageURL;
    private final String caption;
    private final String title;
    private final String description;
    /**
     * Position given by the caller; the constructor does not check its range.
     */
    private final int index;
    /**
     * Supplied by the caller, not worked out from the image.
     */
    private final boolean isLandscape;

    public GalleryPhoto(String imageURL, String caption, String title, String description, int index, boolean isLandscape) {
        this.imageURL = imageURL;
        this.caption = caption;
        this.title = title;
        this.description = description;
        this.index = index;
        this.isLandscape = isLandscape;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getCaption() {
        return caption;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLandscape() {
        return isLandscape;
    }
}
