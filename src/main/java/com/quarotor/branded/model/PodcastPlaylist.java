/*
 * Stores a podcast show's playlist id and title as a Realm row. Episodes point back to it through
 * Podcast.playlistId rather than a list held here.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A podcast show and its episodes.
 */
public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
