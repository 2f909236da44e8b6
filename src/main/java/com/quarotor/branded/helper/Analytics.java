/*
 * Builds Firebase Analytics events for screen views, the streaming player and podcasts, cutting
 * URLs, titles and show names to 97 characters through Utility.truncate. It also reads the
 * device's last known network location for ad targeting, both as a Location and as a script
 * statement for a web ad slot. sendToDstillery sends the device's Android ID in a GET request
 * through the shared Volley queue. getInstance builds a new object on each call that holds only
 * the application context, so instances share no state.
 */
package com.quarotor.branded.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Article;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.VolleySingleton;

// Firebase events for screens and players, and the location used for ad targeting.
public class Analytics {

    public enum ScreenType { HOME, ARCHIVE, VIDEO, ARTICLE }

    public enum ArticleViewType { STANDARD, SCROLL_NEW, SCROLL_ARTICLE }

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private final Context context;

    private Analytics(Context context) {
        // The application context is kept, not the one passed in, so the object never holds on to
        // an Activity.
        this.context = context.getApplicationContext();
    }

    public static Analytics getInstance(Context context) {
        return new Analytics(context);
    }

    private void logEvent(String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }

    public void trackScreenWithName(String name, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", name);
        // truncate passes null through unchanged, and a 120-character url is logged as its first
        // 97 characters.
        bundle.putString("url", Utility.truncate(url, 97));
        logEvent("screen_view", bundle);
    }

    public void trackFirebaseScreenViewedEvent(ScreenType screenType, String screenClass, String url, ArticleViewType articleViewType, Article article, Activity activity) {
        Bundle bundle = new Bundle();
        // Enum names are logged in lower case, e.g. ARTICLE becomes "article" and SCROLL_NEW
        // becomes "scroll_new".
        bundle.putString("screen_type", screenType.name().toLowerCase());
        bundle.putString("screen_class", screenClass);
        bundle.putString("url", Utility.truncate(url, 97));
        // view_type and title are added only when given, so screens other than articles log
        // without those keys.
        if (articleViewType != null) {
            bundle.putString("view_type", articleViewType.name().toLowerCase());
        }
        if (article != null) {
            bundle.putString("title", Utility.truncate(article.getTitle(), 97));
        }
        logEvent("screen_viewed", bundle);
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String origin, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("origin", origin);
        logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String label, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", action);
        bundle.putString("label", label);
        logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String origin, GenericPodcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("origin", origin);
        // The event name is the enum name in lower case, e.g. AUDIO_PLAYBACK logs an
        // "audio_playback" event.
        logEvent(event.name().toLowerCase(), bundle);
    }

    private Bundle podcastBundle(GenericPodcast podcast) {
        Bundle bundle = new Bundle();
        // A null podcast gives a bundle with no show or title, and the callers still add their own
        // keys to it.
        if (podcast != null) {
            bundle.putString("show", Utility.truncate(podcast.getShow(), 97));
            bundle.putString("title", Utility.truncate(podcast.getTitle(), 97));
        }
        return bundle;
    }

    // The last known location, or null when there is none or no permission for it.
    @SuppressLint("MissingPermission")
    public Location locationTargetingForDFP() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider's cached fix is read and no new fix is requested, so the
            // result is null when that provider has none, even with permission.
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    // The same location as a statement on the page's ad slot.
    public String locationTargetingForWebDFP() {
        Location location = locationTargetingForDFP();
        if (location == null) {
            // The empty string lets callers splice the result into a page script whether or not a
            // location exists.
            return "";
        }
        // Example: latitude 40.5 and longitude -74.25 give slot.setTargeting('loc',
        // '40.5,-74.25');
        return "slot.setTargeting('loc', '" + location.getLatitude() + "," + location.getLongitude() + "');";
    }

    public void sendToDstillery() {
        @SuppressLint("HardwareIds")
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID is appended to the end of the resource URL, and the null listeners mean
        // both the response and any error are ignored.
        StringRequest request = new StringRequest(Request.Method.GET, context.getString(R.string.dstillery_url) + deviceId, null, null);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }
}
