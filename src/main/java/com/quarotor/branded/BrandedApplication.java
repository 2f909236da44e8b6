/*
 * Holds process-wide state for the app and sets up its libraries once per process. onCreate stores
 * the instance for the static getContext accessor, then starts Realm, Parse, the image loader and,
 * on Android 8 and later, a notification channel. The remaining members are shared player and ad
 * flags read and written by screens such as the listen-live and podcasts screens, a Realm lookup
 * of the selected podcast, and a copy of user fields onto the Parse installation. None of these
 * flags is persisted, so each starts again at its default in a new process.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

public class BrandedApplication extends Application {

    /**
     * Says which player currentPlayer refers to; it is null until something sets it.
     */
    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static BrandedApplication instance;

    private PlayerType currentPlayer = null;
    private boolean playing = false;
    private boolean podcastPlaying = false;
    private String selectedPodcastURL = null;
    private boolean preRollVideoShown = false;
    private boolean dstilleryDeviceIdSent = false;
    private MediaSessionCompat mSession = null;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the libraries start so getContext works from here on.
        instance = this;

        // Must run before any Realm.getDefaultInstance call, which the screens and
        // getSelectedPodcast make.
        Realm.init(this);

        // The app id, client key and server URL all come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());

        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public PlayerType getCurrentPlayer() { return currentPlayer; }

    public void setCurrentPlayer(PlayerType currentPlayer) { this.currentPlayer = currentPlayer; }

    public boolean isPlaying() { return playing; }

    public void setPlaying(boolean playing) { this.playing = playing; }

    public boolean isPodcastPlaying() { return podcastPlaying; }

    public void setPodcastPlaying(boolean podcastPlaying) { this.podcastPlaying = podcastPlaying; }

    /**
     * Only the URL is kept; getSelectedPodcast turns it back into a podcast.
     */
    public void setSelectedPodcastURL(String selectedPodcastURL) { this.selectedPodcastURL = selectedPodcastURL; }

    // The podcast is looked up again on each call, so it always reflects the stored row.
    public GenericPodcast getSelectedPodcast() {
        // Nothing is selected until setSelectedPodcastURL has been called with a URL.
        if (selectedPodcastURL == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        // The copy is made while the Realm is open, because a managed Podcast can't be read once
        // its Realm closes.
        GenericPodcast genericPodcast = podcast == null ? null : new GenericPodcast(podcast);
        realm.close();
        return genericPodcast;
    }

    public boolean isPreRollVideoShown() { return preRollVideoShown; }

    public void setPreRollVideoShown(boolean preRollVideoShown) { this.preRollVideoShown = preRollVideoShown; }

    // The app has no chat screen.
    public boolean isOnChatScreen() { return false; }

    public MediaSessionCompat getmSession() { return mSession; }

    public void setmSession(MediaSessionCompat mSession) { this.mSession = mSession; }

    public boolean isDstilleryDeviceIdSent() { return dstilleryDeviceIdSent; }

    public void setDstilleryDeviceIdSent(boolean dstilleryDeviceIdSent) { this.dstilleryDeviceIdSent = dstilleryDeviceIdSent; }

    public void saveUserDataToInstallation() {
        ParseUser user = ParseUser.getCurrentUser();
        // With no logged-in user nothing is saved.
        if (user == null) {
            return;
        }
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Keys the user lacks are skipped, so the installation keeps any earlier value for them; a
        // user with only name and zip updates just those two.
        for (String key : new String[]{"name", "emailAddress", "phone", "zip"}) {
            if (user.has(key)) {
                installation.put(key, user.get(key));
            }
        }
        // The save is sent without a callback, so a failure goes unreported here.
        installation.saveInBackground();
    }
}
