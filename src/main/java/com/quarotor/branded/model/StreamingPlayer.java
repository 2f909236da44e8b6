package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The station's live stream and its pre-roll video: the video's url and the confirmationURL and
 * impression pinged after it played (PreRollVideoActivity's "url", "confirmationURL", "impression"
 * extras). An empty preRollURL means no pre-roll.
 */
public class StreamingPlayer extends RealmObject {
    /**
     * Null until set.
     */
    private String streamURL;
    /**
     * Starts empty rather than null, so a player with no pre-roll set already reads as "no
     * pre-roll".
     */
    private String preRollURL = "";
    private String confirmationURL;
    private String impression;

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }

    public String getPreRollURL() {
        return preRollURL;
    }

    public void setPreRollURL(String preRollURL) {
        this.preRollURL = preRollURL;
    }

    public String getConfirmationURL() {
        return confirmationURL;
    }

    public void setConfirmationURL(String confirmationURL) {
        this.confirmationURL = confirmationURL;
    }

    public String getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        this.impression = impression;
    }
}
