package com.quarotor.branded.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.android.volley.Request;
import com.quarotor.branded.MainFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.Realm;

// The app's start: loads the settings, shows the home screen and follows the link the app was
// opened with.
public class MainActivity extends AppCompatActivity {

    public String deepLinkURL = null;
    public int mobilePrestitialAdRefresh = 0;
    public int mobilePrestitialNavCount = 0;

    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Open for the activity's life and closed in onDestroy. The settings import and deep links
        // use it.
        realm = Realm.getDefaultInstance();
        // A recreated activity keeps the screens Android restores.
        if (savedInstanceState != null) {
            return;
        }
        // Read before the settings load, so the link is ready when start() follows it.
        readDeepLink(getIntent());

        // The home screen waits for the settings, since it shows the stored buttons and stream.
        VolleySingleton.getInstance(this).addToRequestQueue(new BrandedJsonObjectRequest(this, Request.Method.GET, getString(R.string.settings_url), null,
                response -> {
                    CarbonHelper.importSettings(response, realm);
                    start();
                },
                error -> start()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() current for code that reads it later.
        setIntent(intent);
        readDeepLink(intent);
        // Before start() has added the home screen this does nothing, and start() follows the link
        // itself.
        followDeepLink();
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void start() {
        // The response can come after the activity has finished or saved its state, and commitNow
        // would throw then.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // commitNow puts the home screen in the container before followDeepLink checks for it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new MainFragment()).commitNow();
        followDeepLink();
    }

    // The link comes from the intent's data, from the url of a forwarded push payload, or from a
    // link kept while a forced update was pending (used once).
    private void readDeepLink(Intent intent) {
        // Cleared first, so a new intent without a link does not follow the previous one.
        deepLinkURL = null;
        if (intent.getData() != null) {
            deepLinkURL = intent.getData().toString();
        } else if (intent.getStringExtra("com.parse.Data") != null) {
            try {
                // A payload without "url" gives null, and a malformed one leaves the link null.
                deepLinkURL = new JSONObject(intent.getStringExtra("com.parse.Data")).optString("url", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences sp = getSharedPreferences("com.quarotor.branded", MODE_PRIVATE);
        // The kept link is read only when the intent brought none. It is removed at once, so it is
        // followed a single time.
        if (deepLinkURL == null && sp.contains("pendingDeepLinkURL")) {
            deepLinkURL = sp.getString("pendingDeepLinkURL", null);
            sp.edit().remove("pendingDeepLinkURL").apply();
        }
    }

    private void followDeepLink() {
        // Followed only once a screen is in the container.
        if (deepLinkURL != null && !deepLinkURL.isEmpty() && getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null) {
            Utility.deepLink(deepLinkURL, "", this, realm);
        }
    }

    // The screen below stays added, hidden and paused, so that its pending work (such as the home
    // screen's update check) still finds it; back shows and resumes it again.
    public void changeFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (current != null) {
            // STARTED pauses the hidden screen. Popping the back stack reverts this transaction
            // and resumes it.
            transaction.hide(current).setMaxLifecycle(current, Lifecycle.State.STARTED);
        }
        transaction.add(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
    }

    // Without a title the screen shows the app's name.
    public void changeTitle(String title) {
        setTitle(title == null || title.isEmpty() ? getString(R.string.app_name) : title);
    }
}
