package com.quarotor.branded.model;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A podcast show and its episodes.
 */
public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;
    private String imageURL;
    private RealmList<Podcast> podcasts;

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

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public RealmList<Podcast> getPodcasts() {
        return podcasts;
    }

    public void setPodcasts(RealmList<Podcast> podcasts) {
        this.podcasts = podcasts;
    }
}
