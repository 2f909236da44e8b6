/*
 * Exposes the app's live stream and stored podcasts to media-browser clients such as a car
 * display, and turns their transport commands into work for the playback services. On creation it
 * gets a media session, either reusing one held by the application object or creating and storing
 * one, then activates it, publishes its token and installs a callback. Browse requests are
 * answered from Realm: the root lists a live item and, when any playlist exists, a podcasts
 * folder, while deeper levels are built by PodcastService. Playback never happens here: commands
 * become action strings started as foreground services on StreamService or PodcastService, chosen
 * by the application's current player type and playing flags. The protected helpers publish a
 * playback state and build a media-style notification tied to the same session.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * May be the instance stored on the application object, so it is shared with other code that
     * reads it there; setupMediaSession installs this service's callback on it.
     */
    protected MediaSessionCompat mSession;
    /**
     * Built on the session's token; stays null if construction throws RemoteException.
     */
    protected MediaControllerCompat mController;
    /**
     * Media IDs form a small tree: ROOT_MEDIA_ID is handed out by onGetRoot, and
     * LISTEN_LIVE_MEDIA_ID (playable) and PODCASTS_MEDIA_ID (browsable) are its children; any
     * other ID is passed to PodcastService when browsing, or looked up as a Podcast's podcastId
     * when played.
     */
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    /**
     * Action strings compared in onCustomAction; any other custom action string is ignored.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    /**
     * Kept after setSessionToken, which MediaBrowserServiceCompat accepts only once per service
     * instance and throws IllegalStateException on a second call.
     */
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Each transport callback delegates to playAndroidAuto, resumeAndroidAuto or stopAndroidAuto,
     * then records an analytics event only when the device is in car UI mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // Resumes whichever player the application marks as current, not a particular item.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }

        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            // Pause and stop both go through stopAndroidAuto, so a client sees the same result for
            // either; onStop also records the event name "pause".
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // mediaId is the ID of a playable item built by onLoadChildren or PodcastService, e.g.
            // LISTEN_LIVE_MEDIA_ID starts the stream.
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The query and extras are not read; this behaves like onPlay.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Jumping is done by PodcastService, started with a backward or forward action;
            // nothing is sent to StreamService.
            super.onCustomAction(action, extras);
            // SKIP BACKWARD
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            // SKIP FORWARD
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mSession != null) {
                // Only media-button intents with a key event are handled; anything else returns
                // false to report the event as unconsumed.
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    // Only ACTION_DOWN is acted on, so one press, which delivers a down and an up
                    // event, triggers a single action; the up event falls through to return false.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {

                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // Toggles using the application's isPlaying flag; only this key
                                // records analytics, always labelled "lock screen" whatever the UI
                                // mode.
                                if (BrandedApplication.getContext().isPlaying()) {
                                    stopAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                                } else {
                                    resumeAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                stopAndroidAuto();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                resumeAndroidAuto();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                stopAndroidAuto();
                                break;
                            default:
                                // Unhandled key codes return false so they are not reported as
                                // consumed.
                                return false;
                        }

                        return true;
                    }
                }
            }
            return false;
        }

    };

    @Override
    public void onCreate() {

        super.onCreate();
        setupMediaSession();

    }

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Reusing the stored session means a recreated service takes over the existing session
        // instead of making a second one.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        try {
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // These flags route media buttons and transport controls to the callback; the session is
        // activated before its token is published to browser clients.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Ignores other actions and intents without a key event; the key action is read only for
     * printing, then abortBroadcast stops lower-priority receivers of an ordered broadcast.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) return;

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;
            int action;

            try {
                action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {
                //Just in case
            }
            this.abortBroadcast();
        }

    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller gets the same root ID and no extras, so browsing always starts at
        // ROOT_MEDIA_ID.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaItem>> result) {

        // New List
        List<MediaItem> mediaItems = new ArrayList<>();

        // Setup Realm Connection
        Realm realm = Realm.getDefaultInstance();
        // Playlists are queried and sorted by title for every parentId, though only the root and
        // podcasts branches read them.
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll();
        playlists = playlists.sort("title", Sort.ASCENDING);

        // Only the root branch closes Realm and sends the result here; for the other two branches
        // the open Realm and the Result are handed to PodcastService, and this method neither
        // closes nor sends.
        if (parentId.equals(ROOT_MEDIA_ID)) {

            // Listen Live Item
            MediaDescriptionCompat.Builder mediaDescBuilder = new MediaDescriptionCompat.Builder();
            mediaDescBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            mediaDescBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            mediaDescBuilder.setTitle("Listen Live");
            // FLAG_PLAYABLE makes a client call onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID when
            // the item is chosen.
            MediaItem listenLiveMediaItem = new MediaItem(mediaDescBuilder.build(), MediaItem.FLAG_PLAYABLE);
            mediaItems.add(listenLiveMediaItem);

            // Podcasts Item
            if (playlists.size() > 0) {
                mediaDescBuilder = new MediaDescriptionCompat.Builder();
                mediaDescBuilder.setMediaId(PODCASTS_MEDIA_ID);
                mediaDescBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                mediaDescBuilder.setTitle("Podcasts");
                // FLAG_BROWSABLE makes a client call onLoadChildren again with PODCASTS_MEDIA_ID.
                MediaItem podcastsMediaItem = new MediaItem(mediaDescBuilder.build(), MediaItem.FLAG_BROWSABLE);
                mediaItems.add(podcastsMediaItem);
            }

            // Close Realm Connection
            realm.close();

            // Populate Results and Return
            result.sendResult(mediaItems);

        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {

            // Generate Playlists
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);

        } else {

            // Generate Podcast Items
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);

        }
    }

    private void playAndroidAuto(String url) {

        // The live ID starts StreamService with its play action; any other value is treated as a
        // podcastId.
        if (url.equals(LISTEN_LIVE_MEDIA_ID)) {

            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);

        } else {

            Realm realm = Realm.getDefaultInstance();
            // No Podcast with that podcastId means nothing is started.
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", url).findFirst();
            if (podcast != null) {
                // The URL is stored on the application first, and PodcastService is started only
                // if the application then reports a selected podcast.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                    intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
            }

            // Close Realm
            realm.close();

        }

    }

    private void resumeAndroidAuto() {
            // A PODCASTS player resumes PodcastService; every other player type, LISTENLIVE
            // included, resumes StreamService with the same play action.
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            } else {
                Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
                intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player is actually playing, using isPodcastPlaying
        // for podcasts and isPlaying for live; e.g. a PODCASTS player with isPodcastPlaying false
        // sends no intent.
        if ((BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) && (BrandedApplication.getContext().isPodcastPlaying())) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else if ((BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) && (BrandedApplication.getContext().isPlaying())) {
            Intent stopIntent = new Intent(AndroidAutoService.this, StreamService.class);
            stopIntent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, stopIntent);
        }
    }

    protected void toggleMediaPlaybackState(boolean isPlaying) {
        // Each state advertises a single action, stop while playing and play while stopped, with
        // position 0 and speed 1.0.
        PlaybackStateCompat newPlaybackState = null;

        if (isPlaying) {
            newPlaybackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        }
        else {
            newPlaybackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }

        // Pushed to the session, which may be the application-wide instance, so every controller
        // on it sees the change.
        mSession.setPlaybackState(newPlaybackState);

    }

    /**
     * The player's notification: its one button sends BROADCAST_PLAYER_STOP while playing, or
     * BROADCAST_PLAYER_PLAY, explicitly to the player's own receiver.
     */
    protected Notification playerNotification(Class<?> receiver, boolean playing, String title, String text, String stopLabel) {
        // Playing selects the stop action and stopLabel; stopped selects play and the fixed label
        // "Play".
        Intent intent = new Intent(playing ? "com.quarotor.theriver1005.BROADCAST_PLAYER_STOP" : "com.quarotor.theriver1005.BROADCAST_PLAYER_PLAY");
        intent.setClass(this, receiver);
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent with the same
        // action and receiver is updated rather than duplicated; FLAG_IMMUTABLE satisfies newer
        // Android's requirement to declare mutability.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Channel "branded_notification_channel" is used as given; the compact view index 0 refers
        // to the single action added here.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? R.drawable.listen_live_player_pause : R.drawable.listen_live_player_play, playing ? stopLabel : "Play", pendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }

}
