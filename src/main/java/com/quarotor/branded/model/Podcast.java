/*
 * Stores one podcast episode as a Realm row: its id, its playlist's id, the show name, a title and
 * the audio URL, each through a plain getter and setter.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * One podcast episode of a PodcastPlaylist; show is its playlist's title.
 */
public class Podcast extends RealmObject {
    private String podcastId;
    /**
     * Links the episode to a PodcastPlaylist only by matching id text; no Realm relation is
     * declared, so callers keep the two in step.
     */
    private String playlistId;
    /**
     * May be null; GenericPodcast turns a null show into an empty string.
     */
    private String show;
    private String title;
    private String podcastURL;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }
}
