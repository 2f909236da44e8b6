package com.quarotor.branded.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.parse.ParseUser;
import com.quarotor.branded.ArticleFragment;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.CategoryFragment;
import com.quarotor.branded.ListenLiveFragment;
import com.quarotor.branded.PodcastsFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.WebFragment;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

public class Utility {

    // Routes a link to its screen: app:// links to the player screens, the site's own pages to
    // ArticleFragment (which moves on to the category or web screen by the page's method), and
    // every other site to the web screen.
    public static void deepLink(String url, String title, MainActivity activity, Realm realm) {
        // A null or empty url, or a null activity, leaves the screen unchanged.
        if (url == null || url.isEmpty() || activity == null) {
            return;
        }
        if (url.startsWith("app://")) {
            Uri uri = Uri.parse(url);
            if ("listenlive".equals(uri.getHost())) {
                activity.changeFragment(new ListenLiveFragment());
            } else if ("podcasts".equals(uri.getHost())) {
                String playlistId = uri.getQueryParameter("playlistId");
                String itemId = uri.getQueryParameter("itemId");
                // The podcast starts playing only when both parameters are present and a stored
                // podcast matches both; in every case the podcasts screen then opens.
                if (playlistId != null && itemId != null) {
                    // The caller's Realm is used when one is given; otherwise the default instance
                    // is opened here and closed once the lookup is done.
                    Realm podcastRealm = realm != null ? realm : Realm.getDefaultInstance();
                    Podcast podcast = podcastRealm.where(Podcast.class).equalTo("playlistId", playlistId).equalTo("podcastId", itemId).findFirst();
                    if (podcast != null) {
                        // The podcast's URL is stored on the application object before the service
                        // is started with the play action.
                        BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                        Intent serviceIntent = new Intent(activity, PodcastService.class);
                        serviceIntent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
                        // ContextCompat calls startForegroundService on Android 8 and above and
                        // startService below that.
                        ContextCompat.startForegroundService(activity, serviceIntent);
                    }
                    if (realm == null) {
                        podcastRealm.close();
                    }
                }
                activity.changeFragment(new PodcastsFragment());
            }
            return;
        }
        // The link is made absolute before the host comparison, so a site-relative "/news/x"
        // matches home_url's host and opens in ArticleFragment.
        url = CarbonHelper.parseCarbonURL(url, activity);
        String siteHost = Uri.parse(activity.getString(R.string.home_url)).getHost();
        if (siteHost != null && siteHost.equals(Uri.parse(url).getHost())) {
            activity.changeFragment(screen(new ArticleFragment(), url, title));
        } else {
            activity.changeFragment(screen(new WebFragment(), url, title));
        }
    }

    /**
     * Sets the "requestURLString" and "title" arguments on the fragment; a null title is stored as
     * null.
     */
    private static Fragment screen(Fragment fragment, String url, String title) {
        Bundle arguments = new Bundle();
        arguments.putString("requestURLString", url);
        arguments.putString("title", title);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static void closeScreenAndOpenWebScreen(String url, MainActivity activity, boolean sso) {
        // The top back-stack entry is popped at once, before the web screen is pushed.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.changeFragment(screen(new WebFragment(), url, null));
    }

    // The category keeps the title its link was opened with.
    public static void closeScreenAndOpenCategoryScreen(String url, MainActivity activity) {
        // The current fragment's arguments are read before the pop, because afterwards the
        // container holds a different fragment; a fragment must be in R.id.fragmentContainer at
        // this point.
        Bundle arguments = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getArguments();
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.changeFragment(screen(new CategoryFragment(), url, arguments == null ? null : arguments.getString("title")));
    }

    // A user that has been saved to the Parse server.
    public static boolean isValidUser() {
        ParseUser user = ParseUser.getCurrentUser();
        // A null objectId means this user has never been saved to the server.
        return user != null && user.getObjectId() != null;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static Dialog LoadingSpinner(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        return dialog;
    }

    public static int pixelsFromDP(Context context, float dp) {
        // Example: 10 dp at density 1.5 is 15 px, and halves round up, so 3 dp at 1.5 gives 4.5,
        // which becomes 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String truncate(String value, int length) {
        // null and strings within the limit come back unchanged, e.g. truncate("abcdef", 3) gives
        // "abc".
        if (value != null && value.length() > length) {
            return value.substring(0, length);
        }
        return value;
    }

    // Compares dotted version numbers part by part; a missing part counts as 0, so "2.3.1" < "2.4".
    public static int versionCompare(String first, String second) {
        // The dot is escaped because split takes a regex. Any part that isn't a number makes
        // parseInt throw NumberFormatException, and "1.0" compared with "1" gives 0.
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    public static String buildDFPPath(String suffix, Context context) {
        // Example: the suffix "articles" gives "/" + dfp_network_code + "/brandedApp/articles".
        return "/" + context.getString(R.string.dfp_network_code) + "/brandedApp/" + suffix;
    }

    public static void loadDFPRequest(Activity activity, AdManagerAdRequest.Builder builder, AdManagerAdView adView, String suffix) {
        // The suffix appears only in this log line and plays no part in the ad request.
        DebugLog.log(activity, "DFP REQUEST " + adView.getAdUnitId() + " " + suffix);
        adView.loadAd(builder.build());
    }

    // The built-in icon for a deep-link button without an image url, chosen by its key.
    public static Drawable deepLinkButtonDrawableHomeForTitle(String title, Context context) {
        // Matching is case-insensitive, and "listen" is tested first, so "Listen to Podcasts" gets
        // the live icon; a null title or one with neither word gets the default icon.
        String key = title == null ? "" : title.toLowerCase();
        int drawable = R.drawable.deep_link_default;
        if (key.contains("listen")) {
            drawable = R.drawable.android_auto_listen_live;
        } else if (key.contains("podcast")) {
            drawable = R.drawable.android_auto_podcasts;
        }
        return ContextCompat.getDrawable(context, drawable);
    }
}
