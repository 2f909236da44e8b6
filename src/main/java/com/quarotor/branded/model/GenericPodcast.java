package com.quarotor.branded.model;

/**
 * The podcast being played, copied from its Podcast row so it outlives the Realm it came from.
 */
public class GenericPodcast {
    private final String show;
    private final String title;
    private final String podcastURL;

    public GenericPodcast(Podcast podcast) {
        // A null show becomes "", so getShow never returns null. Title and URL are copied as they
        // are and may be null.
        show = podcast.getShow() != null ? podcast.getShow() : "";
        title = podcast.getTitle();
        podcastURL = podcast.getPodcastURL();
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
}
