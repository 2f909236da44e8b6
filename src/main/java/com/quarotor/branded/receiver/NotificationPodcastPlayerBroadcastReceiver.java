/*
 * Handles the same stop and play broadcasts, but routes them to PodcastService. It acts only while
 * the application holds a selected podcast. With none selected, the press is dropped: no service
 * start and no analytics. Each handled press logs two events: a podcast event and a podcast player
 * event, both tied to the selected podcast.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing context or intent makes the receiver return at once.
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.theriver1005.BROADCAST_PLAYER_STOP")) {
            // Someone pressed the stop button
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                // The podcast is read from the application object, not from the broadcast, so the
                // intent needs no podcast extras.
                Intent new_intent = new Intent(context, PodcastService.class);
                new_intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, new_intent);

                // A stop press is logged as "pause" here and as AUDIO_PAUSE in the player event
                // below, with null as the third argument.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause",
                        BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen",
                        BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
        else if (intent.getAction().equals("com.quarotor.theriver1005.BROADCAST_PLAYER_PLAY")) {
            // Someone pressed the play button
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent new_intent = new Intent(context, PodcastService.class);
                new_intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
                // The play branch mirrors the stop branch, differing only in the action string and
                // in the event names "play" and AUDIO_PLAYBACK.
                ContextCompat.startForegroundService(context, new_intent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play",
                        BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen",
                        BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
