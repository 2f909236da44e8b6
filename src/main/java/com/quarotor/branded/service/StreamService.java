/*
 * Plays the stream URL of the first stored StreamingPlayer record in a foreground service that
 * handles only play and stop. play puts the notification up, does nothing more while a player
 * exists, and sends a not-yet-shown pre-roll to PreRollVideoActivity instead of playing. Otherwise
 * it stops PodcastService, sets the shared player flags and prepares a new MediaPlayer. stop
 * releases the player completely, so every play builds and prepares a new one. The notification
 * text is read from the first OnAir record on each update.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.PreRollVideoActivity;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

import io.realm.Realm;

/**
 * Plays the stored live stream (StreamingPlayer) in the foreground. Its notification's button sends
 * BROADCAST_PLAYER_STOP or _PLAY to NotificationPlayerBroadcastReceiver. A pre-roll that has not
 * been shown plays first in PreRollVideoActivity, which sends play again when it is done.
 */
public class StreamService extends AndroidAutoService {
    /**
     * The same strings as PodcastService's actions; the intent's component decides which service
     * receives them.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.theriver1005.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.theriver1005.ACTION_PLAYER_STOP";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Non-null only from play until stop or onDestroy releases it; its presence is how play knows
     * the stream is already on.
     */
    MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every caller uses startForegroundService, so each command puts the notification up first.
        if (intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction())) {
            play();
        } else {
            // A null intent, ACTION_PLAYER_STOP or any other action stops.
            stop();
        }
        return START_NOT_STICKY;
    }

    private void play() {
        startForeground(NOTIFICATION_ID, buildNotification(true));
        // A second play while preparing or playing only refreshes the notification.
        if (mediaPlayer != null) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        StreamingPlayer streamingPlayer = realm.where(StreamingPlayer.class).findFirst();
        // Two cases end here: no StreamingPlayer record, where nothing can play, or a non-empty
        // pre-roll URL the app has not yet marked as shown. With an empty pre-roll URL the stream
        // starts directly.
        if (streamingPlayer == null || (!streamingPlayer.getPreRollURL().isEmpty() && !BrandedApplication.getContext().isPreRollVideoShown())) {
            if (streamingPlayer != null) {
                Intent preRollIntent = new Intent(this, PreRollVideoActivity.class);
                // Needed to start an activity from a service context, which has no task of its
                // own.
                preRollIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                preRollIntent.putExtra("url", streamingPlayer.getPreRollURL());
                preRollIntent.putExtra("confirmationURL", streamingPlayer.getConfirmationURL());
                preRollIntent.putExtra("impression", streamingPlayer.getImpression());
                startActivity(preRollIntent);
            }
            // The realm is closed and the notification removed; mediaPlayer stays null, so the
            // next play checks the pre-roll again.
            realm.close();
            stopForeground(true);
            return;
        }
        // Copied out before close, since a Realm object cannot be read after its Realm is closed.
        String streamURL = streamingPlayer.getStreamURL();
        realm.close();

        // One player at a time: a playing podcast stops.
        if (BrandedApplication.getContext().isPodcastPlaying()) {
            // PodcastService's onDestroy releases its player without touching the shared flags, so
            // the lines below set them all.
            stopService(new Intent(this, PodcastService.class));
        }

        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        BrandedApplication.getContext().setPlaying(true);
        // Cleared here because the stopped podcast service leaves it set.
        BrandedApplication.getContext().setPodcastPlaying(false);
        toggleMediaPlaybackState(true);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts unconditionally: stop releases the player instead of pausing it, so a
                // stop during preparation leaves no player to start.
                mp.start();
            }
        });
        // An error ends in onCompletion too: the stream is over either way.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        try {
            mediaPlayer.setDataSource(streamURL);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        // startForeground comes first here as in play, before the notification is kept or removed.
        startForeground(NOTIFICATION_ID, buildNotification(false));
        // Nothing to stop, for example a stop command before any play: the notification is removed
        // entirely.
        if (mediaPlayer == null) {
            stopForeground(true);
            return;
        }
        // Released, not paused, so the next play builds a new player for the stream URL.
        mediaPlayer.release();
        mediaPlayer = null;
        // Only the playing flag is cleared; the current player type stays LISTENLIVE.
        BrandedApplication.getContext().setPlaying(false);
        toggleMediaPlaybackState(false);
        // The notification stays, with its play button.
        stopForeground(false);
    }

    @Override
    public void onDestroy() {
        // Stopped by PodcastService, which then owns the playing state.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    private Notification buildNotification(boolean playing) {
        // Opens and closes its own Realm on each call; with no OnAir record the on-air name is
        // empty.
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        String onAirName = onAir != null ? onAir.getName() : "";
        realm.close();

        // The app name and the on-air name fill the places that PodcastService fills with a
        // podcast's title and show.
        return playerNotification(NotificationPlayerBroadcastReceiver.class, playing, getString(R.string.app_name), onAirName, "Stop");
    }
}
