package com.quarotor.branded.model;

/**
 * The podcast being played, copied from its Podcast row so it outlives the Realm it came from.
 */
public class GenericPodcast {
    private final String podcastId;
    private final String playlistId;
    private final String show;
    private final String title;
    private final String podcastURL;
    private final String imageURL;

    public GenericPodcast(Podcast podcast) {
        podcastId = podcast.getPodcastId();
        playlistId = podcast.getPlaylistId();
        show = podcast.getShow() != null ? podcast.getShow() : "";
        title = podcast.getTitle();
        podcastURL = podcast.getPodcastURL();
        imageURL = podcast.getImageURL();
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getShow() {
        return show;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getImageURL() {
        return imageURL;
    }
}
