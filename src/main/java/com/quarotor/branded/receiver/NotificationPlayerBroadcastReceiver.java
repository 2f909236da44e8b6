/*
 * Turns the lock-screen player's stop and play broadcasts into the matching StreamService actions
 * and logs each press as a "lock screen" player event. The service is started through the
 * foreground-service path with the action set on the intent. Any other action falls through both
 * branches and does nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing context or intent makes the receiver return without starting anything.
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.theriver1005.BROADCAST_PLAYER_STOP")) {
            // Someone pressed the stop button
            Intent new_intent = new Intent(context, StreamService.class);
            new_intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
            // ContextCompat picks startForegroundService on platform versions that need it and
            // plain startService otherwise.
            ContextCompat.startForegroundService(context, new_intent);

            // A stop press is recorded under the name "pause", not "stop".
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause",
                    "lock screen", context);
        }
        else if (intent.getAction().equals("com.quarotor.theriver1005.BROADCAST_PLAYER_PLAY")) {
            // Someone pressed the play button
            Intent new_intent = new Intent(context, StreamService.class);
            new_intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, new_intent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play",
                    "lock screen", context);
        }
    }
}
