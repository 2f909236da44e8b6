package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Parse pushes into app behaviour. Taps go to MainActivity. Chat pushes received while the
 * chat screen is showing are rebroadcast in-app. Any other push becomes a grouped notification.
 */
public class ParseReceiver extends ParsePushBroadcastReceiver {

    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.theriver1005.NOTIFICATION_GROUP";
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    /**
     * ID to identify the group summary notification.
     */
    public static final int NOTIFICATION_ID = 888888;

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Nothing happens unless the Parse payload string is present; a payload that is not valid
        // JSON is logged and dropped by the catch below.
        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {

            try {
                JSONObject consoleData = new JSONObject(intent.getStringExtra("com.parse.Data"));

                // read the url and alert
                String url = consoleData.optString("url");
                // optString returns "" rather than null for a missing key, so the null check below
                // always passes and the event is logged even with an empty message or url.
                String alert = consoleData.optString("alert");
                String pushStatusId = consoleData.optString("pushStatusId");

                // fire the event to firebase
                if (url != null && alert != null) {
                    Bundle bundle = new Bundle();
                    // Message and url are cut to 97 characters before being sent as analytics
                    // parameters.
                    bundle.putString("message", Utility.truncate(alert, 97));
                    bundle.putString("url", Utility.truncate(url, 97));
                    bundle.putString("source", "push_notification");
                    if (pushStatusId != null && !pushStatusId.isEmpty()) {
                        bundle.putString("alert_id", pushStatusId);
                    }
                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);

                    // A chat deep link also counts as a live_chat entry, on top of the tap event.
                    if (url.startsWith("app://chat")) {
                        Bundle chatBundle = new Bundle();
                        chatBundle.putString("action", "entry");
                        chatBundle.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", chatBundle);
                    }
                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // All original push extras are forwarded so MainActivity can read the payload
                // itself. CLEAR_TOP reuses an existing MainActivity instead of stacking another;
                // NEW_TASK is needed because a receiver has no activity to start from.
                Intent parseResultIntent = new Intent(context, MainActivity.class);
                if (intent.getExtras() != null)
                    parseResultIntent.putExtras(intent.getExtras());
                parseResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parseResultIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(parseResultIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {

            try {
                // Extract the push notification data
                final JSONObject consoleData = new JSONObject(intent.getStringExtra("com.parse.Data"));

                System.out.println("PUSH RECEIVED");

                // When the user is already on the chat screen, a chat push is delivered in-app and
                // no system notification is shown.
                boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();

                // get the url to see if it is a chat alert
                String url = consoleData.optString("url");

                if (url != null && url.startsWith("app://chat") && isOnChatScreen) {
                    Intent new_intent = new Intent();
                    new_intent.setAction(ACTION_RESP_MESSAGE);
                    new_intent.addCategory(Intent.CATEGORY_DEFAULT);

                    String[] parts = url.split("app://");
                    String params = parts[1];

                    String[] queryParts = params.split("/");

                    if (queryParts.length > 1 && !queryParts[1].isEmpty()) {
                        try {
                            String show = URLDecoder.decode(queryParts[1], "UTF-8");
                            new_intent.putExtra("deepLinkShowName", show);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Receivers registered for ACTION_RESP_MESSAGE with the default category get
                    // this broadcast instead of a notification.
                    context.sendBroadcast(new_intent);
                } else {
                    // Parse the push content and form the notification data
                    final String title = consoleData.has("title")?consoleData.getString("title"):null;
                    final String message = consoleData.has("alert")?consoleData.getString("alert"):null;
                    final boolean hasSound = consoleData.has("sound");
                    // hasDefaultSound is true when no sound is given or the sound is anything
                    // other than "push-sound.wav". It is false only for that bundled file, which
                    // selects the custom raw sound in generateNotification.
                    final boolean hasDefaultSound = hasSound?!consoleData.getString("sound").equals("push-sound.wav"):true;

                    // Check if the push has media. If so, request the entire notification asynchronously
                    // Created notification once success/failure state is obtained from attempt to fetch
                    // the media Bitmap returned from url request
                    if (consoleData.has("media-url")) {
                        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();

                        // Loading is asynchronous, so the notification is posted from the
                        // callback. A failed or cancelled load posts it without the image.
                        ImageLoader.getInstance().loadImage(consoleData.getString("media-url"), options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // A missing image falls back to a text-only notification. A
                                // missing alert posts nothing either way.
                                if (loadedImage != null && message != null) {
                                    generateNotification(context, intent, title, message, loadedImage, hasSound, hasDefaultSound);
                                } else if (message != null) {
                                    generateNotification(context, intent, title, message, null, hasSound, hasDefaultSound);
                                }
                            };

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                onLoadingComplete(imageUri, view, null);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                onLoadingComplete(imageUri, view, null);
                            }
                        });
                    } else if (message != null) {
                        // If there's no message, we don't create the notification. Otherwise, we'll
                        // display a default app_name notification block and that will be misleading.
                        generateNotification(context, intent, title, message, null, hasSound, hasDefaultSound);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Generates and presents the notification, with the options passed in.
     *
     * @param context context
     * @param intent the intent received in the broadcastreceiver
     * @param title title for notification
     * @param message notification text
     * @param loadedImage optional image shown as big picture
     * @param hasSound whether the push specified a sound
     * @param hasDefaultSound whether the specified sound is not the bundled push sound
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap loadedImage
            , boolean hasSound, boolean hasDefaultSound ) {

        // Ensure that each notification has a unique request code, otherwise the pending intent may have the same value and not dispatch a distinct push payload for each notification
        Random random = new Random();

        // Tapping the notification sends ACTION_PUSH_OPEN back to this app's own package, so
        // onPushOpen gets the same extras.
        Intent broadcastIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.setPackage(context.getPackageName());
        // The request code falls in 999..9997. Since the codes differ, FLAG_UPDATE_CURRENT does
        // not overwrite the extras of earlier notifications' pending intents, except when two
        // random codes happen to collide.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, random.nextInt(8999) + 999, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no title in the push, the app name is used.
        if (title == null)
            title = context.getResources().getString(R.string.app_name);

        // The group summary and the child share content, style and sound, so the group looks the
        // same whether or not it is expanded.
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        // If there's an image associated with the notification, turn the default notification into
        // a big picture style
        if (loadedImage != null) {
            summaryBuilder
                    .setLargeIcon(loadedImage)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(loadedImage)
                            .bigLargeIcon(null)
                    );
            builder
                    .setLargeIcon(loadedImage)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(loadedImage)
                            .bigLargeIcon(null)
                    );
        } else {
            // Without an image, BigTextStyle lets a long alert expand instead of being cut to one
            // line.
            summaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // Sounds are on unless the user has stored a preference
        boolean playSounds = true;
        // A stored PushSounds value overrides the default of true; without one, sounds play.
        if (sharedPreferences.contains("PushSounds")) {
            playSounds = sharedPreferences.getBoolean("PushSounds", false);
        }
        if (playSounds) {
            if (hasSound && !hasDefaultSound) {
                // Only the bundled "push-sound.wav" reaches this branch; it is played from its raw
                // resource.
                summaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (hasSound && hasDefaultSound) {
                summaryBuilder.setDefaults(NotificationCompat.FLAG_SHOW_LIGHTS | NotificationCompat.DEFAULT_ALL);
                builder.setDefaults(NotificationCompat.FLAG_SHOW_LIGHTS | NotificationCompat.DEFAULT_ALL);
            } else {
                // With no sound requested, or sounds turned off, the notification only vibrates.
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // The child id falls in 1000..9998, so new pushes usually add a notification rather than
        // replace one. The summary always uses the fixed NOTIFICATION_ID, so there is a single
        // summary that gets updated.
        int requestCode = random.nextInt(8999) + 1000;
        // The summary is posted only on API 24 (N) and above; below that, only the child
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nm.notify(NOTIFICATION_ID, summaryBuilder.build());
        }
        nm.notify(requestCode, builder.build());
    }
}
