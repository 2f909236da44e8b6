/*
 * Plays the app's selected podcast through one MediaPlayer, driven by the action of each start
 * intent. onStartCommand sends each action to play, jump or stop, and any other or missing action
 * stops. play either resumes the existing player, when the same URL is selected and no restart is
 * asked for, or releases it and prepares a new one asynchronously. State is shared through the
 * application context: current player type, playing and podcastPlaying. That state decides whether
 * onPrepared starts playback, and this service and StreamService stop each other to keep one
 * player. Every command ends in showNotification, which updates the notification and the media
 * session; the static helpers fill Android Auto's browse lists.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.io.IOException;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Plays the selected podcast in the foreground: play resumes it (or starts a newly selected one),
 * play remote starts it from the beginning, stop pauses, forward and backward jump 30 seconds. Its
 * notification's button sends BROADCAST_PLAYER_STOP or _PLAY to
 * NotificationPodcastPlayerBroadcastReceiver.
 */
public class PodcastService extends AndroidAutoService {
    /**
     * The PLAY and STOP strings equal StreamService's, so an intent's component, not its action,
     * picks which service acts.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.theriver1005.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_PLAY_REMOTE = "com.quarotor.theriver1005.ACTION_PLAYER_PLAY_REMOTE";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.theriver1005.ACTION_PLAYER_STOP";
    public static final String ACTION_PLAYER_FORWARD = "com.quarotor.theriver1005.ACTION_PLAYER_FORWARD";
    public static final String ACTION_PLAYER_BACKWARD = "com.quarotor.theriver1005.ACTION_PLAYER_BACKWARD";
    /**
     * Differs from StreamService's id 1, so the two players' notifications are separate
     * notifications.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Milliseconds, the unit of MediaPlayer.seekTo: 30000 ms is the 30 seconds named in the
     * session's custom actions.
     */
    private static final int JUMP = 30000;

    /**
     * Null until the first play; kept while paused so a later play on the same URL resumes where
     * it stopped.
     */
    MediaPlayer mediaPlayer;
    /**
     * The URL the current player was given, compared with the selected podcast's URL to choose
     * between resuming and building a new player.
     */
    private String podcastURL;
    /**
     * False from prepareAsync until onPrepared; start, pause and seekTo are only called while it
     * is true.
     */
    private boolean prepared;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action that matches nothing, so it falls through to stop.
        String action = intent != null ? intent.getAction() : "";
        if (ACTION_PLAYER_PLAY.equals(action)) {
            play(false);
        } else if (ACTION_PLAYER_PLAY_REMOTE.equals(action)) {
            play(true);
        } else if (ACTION_PLAYER_FORWARD.equals(action)) {
            jump(JUMP);
        } else if (ACTION_PLAYER_BACKWARD.equals(action)) {
            jump(-JUMP);
        } else {
            // Covers ACTION_PLAYER_STOP and any unknown action alike.
            stop();
        }
        // After the process is killed, the system does not recreate the service to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    private void play(boolean fromStart) {
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // Nothing selected: showNotification still calls startForeground before the notification
        // is taken down with stopForeground(true).
        if (podcast == null) {
            showNotification(false);
            stopForeground(true);
            return;
        }

        // One player at a time: a playing stream stops.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            stopService(new Intent(this, StreamService.class));
        }

        // The flags are set before the notification and before preparation, because
        // showNotification reports them and onPrepared only starts playback while podcastPlaying
        // is true.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPlaying(true);
        BrandedApplication.getContext().setPodcastPlaying(true);
        showNotification(true);

        // Resume path. For example, play(false) after a pause on the same URL only calls start,
        // continuing from the paused position; play(true) always skips this and rebuilds, so
        // playback begins at 0.
        if (mediaPlayer != null && !fromStart && podcast.getPodcastURL().equals(podcastURL)) {
            // Still preparing: onPrepared starts it.
            if (prepared) {
                mediaPlayer.start();
            }
            return;
        }

        // The old player is released before it is replaced, so only one MediaPlayer exists per
        // service.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        podcastURL = podcast.getPodcastURL();
        // Reset before the new player exists, so stop and jump leave it alone until onPrepared
        // runs.
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // If stop ran while preparing, podcastPlaying is false and the player stays
                // prepared but idle; the next play takes the resume path and starts it there.
                if (BrandedApplication.getContext().isPodcastPlaying()) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clears the flags and shows the paused notification but keeps the player; a later
                // play on the same URL calls start, which restarts a completed MediaPlayer from
                // the beginning.
                stop();
            }
        });
        try {
            mediaPlayer.setDataSource(podcastURL);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        // Pauses rather than releases, so play can resume; an unprepared or already paused player
        // is left as it is.
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // The shared flags are cleared only when the podcast holds them, so a stop here does not
        // clear a live stream's playing flag set by StreamService.
        if (BrandedApplication.getContext().isPodcastPlaying()) {
            BrandedApplication.getContext().setPlaying(false);
            BrandedApplication.getContext().setPodcastPlaying(false);
        }
        showNotification(false);
    }

    private void jump(int offset) {
        if (mediaPlayer != null && prepared) {
            // Backward jumps clamp at 0: at 12000 ms, 12000 - 30000 = -18000 becomes 0. Forward
            // jumps are passed to seekTo unclamped.
            mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() + offset));
        }
        // Uses the current flag, so a jump while paused keeps the paused notification out of the
        // foreground.
        showNotification(BrandedApplication.getContext().isPodcastPlaying());
    }

    /**
     * Puts the notification up and the session's state; a paused podcast's notification stays,
     * with its play button, out of the foreground.
     */
    private void showNotification(boolean playing) {
        // With no selection, title and show are empty strings instead of null.
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        String title = podcast != null ? podcast.getTitle() : "";
        String show = podcast != null ? podcast.getShow() : "";

        Notification notification = playerNotification(NotificationPodcastPlayerBroadcastReceiver.class, playing, title, show, "Pause");
        // Called on every update, paused ones too, so the service is briefly foreground before
        // stopForeground(false) below detaches it.
        startForeground(NOTIFICATION_ID, notification);

        // As toggleMediaPlaybackState, with the 30 second jumps that AndroidAutoService handles.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(playing ? PlaybackStateCompat.ACTION_STOP : PlaybackStateCompat.ACTION_PLAY)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                .addCustomAction(CUSTOM_ACTION_JUMP_BACKWARD, "Back 30 seconds", android.R.drawable.ic_media_rew)
                .addCustomAction(CUSTOM_ACTION_JUMP_FORWARD, "Forward 30 seconds", android.R.drawable.ic_media_ff)
                .build());

        if (!playing) {
            stopForeground(false);
        }
    }

    @Override
    public void onDestroy() {
        // Stopped by StreamService, which then owns the playing state.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Removes the notification as well, unlike stop, which leaves it up.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Android Auto's Podcasts folder: one browsable item a playlist (media id: playlistId).
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat.Builder mediaDescBuilder = new MediaDescriptionCompat.Builder();
            // The media id is the playlistId, which comes back as parentId when Android Auto opens
            // the folder.
            mediaDescBuilder.setMediaId(playlist.getPlaylistId());
            // The icon is decoded again for each playlist.
            mediaDescBuilder.setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts));
            mediaDescBuilder.setTitle(playlist.getTitle());
            mediaItems.add(new MediaItem(mediaDescBuilder.build(), MediaItem.FLAG_BROWSABLE));
        }
        // The Realm passed in is closed here, so the playlists results cannot be read after this
        // call; the caller must not close it again.
        realm.close();
        // The items are appended to the caller's list, so anything already in mediaItems is sent
        // along with them.
        result.sendResult(mediaItems);
    }

    /**
     * A playlist's podcasts in Android Auto: one playable item each (media id: podcastId, which
     * AndroidAutoService plays).
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaItem>> result, Realm realm, String parentId, List<MediaItem> mediaItems, Context context) {
        // Only podcasts whose playlistId equals parentId; an unknown parent gives no items and an
        // empty list is sent.
        RealmResults<Podcast> podcasts = realm.where(Podcast.class).equalTo("playlistId", parentId).findAll();
        for (Podcast podcast : podcasts) {
            MediaDescriptionCompat.Builder mediaDescBuilder = new MediaDescriptionCompat.Builder();
            mediaDescBuilder.setMediaId(podcast.getPodcastId());
            mediaDescBuilder.setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts));
            mediaDescBuilder.setTitle(podcast.getTitle());
            mediaDescBuilder.setSubtitle(podcast.getShow());
            mediaItems.add(new MediaItem(mediaDescBuilder.build(), MediaItem.FLAG_PLAYABLE));
        }
        // As for playlists, this method closes the caller's Realm after its results have been
        // read.
        realm.close();
        result.sendResult(mediaItems);
    }
}
