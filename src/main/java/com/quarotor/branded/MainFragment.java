/*
 * Runs the home page of a vertical feed and checks on every resume whether the installed build
 * must be updated. onCreateView marks the fragment as home and sets its ad path suffix and request
 * URL before the superclass builds the view. onResume queues a force-update JSON request. When the
 * device SDK level meets the server's minimum and the installed versionName is lower than the
 * server's version, a dialog that cannot be dismissed is shown and any deep link held by
 * MainActivity is saved to shared preferences. The dialog's button opens a download page, the
 * store app, or the store's web page.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.VolleySingleton;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * Main page fragment
 *
 */

public class MainFragment extends VerticalFragment {

    /**
     * Screen name passed to both analytics calls on each resume.
     */
    private static final String analyticsScreenClass = "Home Screen";
    /**
     * Kept so that a dialog still on screen is not stacked again by a later resume.
     */
    private Dialog alertDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Mark this fragment as the home page and load the home url
        isHome = true;
        // These assignments come before super.onCreateView, so they are already set when it runs.
        dfpPathSuffix = "homepage";
        requestUrl = getString(R.string.home_url);
        sendToDstillery();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        // The check runs on every resume, so an outdated build is caught again each time the home
        // screen returns.
        downloadForceUpdate();
        // Analytics for "Home Screen" Class
        Analytics.getInstance(getActivity()).trackScreenWithName(analyticsScreenClass, null);
        Analytics.getInstance(getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.HOME, analyticsScreenClass, null, null, null, getActivity());
        super.onResume();
    }

    private void downloadForceUpdate() {

        BrandedJsonObjectRequest forceUpdateRequest = new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, getString(R.string.force_update_url), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response can arrive after the fragment has been detached. Without
                        // this check, getActivity() and getString() would run with no
                        // host activity.
                        if (isAdded()) {

                            try {
                                if (response.has("data")) {
                                    JSONObject data = response.getJSONObject("data");

                                    // All three keys must be present, and forceUpdate must be the
                                    // string "1". A value of "0", or a missing key, skips the
                                    // check.
                                    if (data.has("forceUpdate") && data.getString("forceUpdate").equals("1") &&
                                            data.has("version") && data.has("minOSVersion")) {

                                        String storeVersion = data.getString("version");
                                        String storeMinOSVersion = data.getString("minOSVersion");

                                        PackageInfo pInfo = null;
                                        try {
                                            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                        // Passes when minOSVersion is less than or equal to
                                        // SDK_INT. For example, "21" on SDK 30 passes, and "21" on
                                        // SDK 19 skips the alert.
                                        if (Utility.versionCompare(storeMinOSVersion, String.valueOf(Build.VERSION.SDK_INT)) < 0 || Utility.versionCompare(storeMinOSVersion, String.valueOf(Build.VERSION.SDK_INT)) == 0) {

                                            String currentVersion = pInfo.versionName;
                                            System.out.println("*** STORE VERSION " + storeVersion);
                                            System.out.println("*** CURRENT VERSION " + currentVersion);
                                            System.out.println(Utility.versionCompare(currentVersion, storeVersion));

                                            // Only a strictly lower installed version triggers the
                                            // alert. For example, 2.3 against 2.4 shows it, while
                                            // 2.4 against 2.4 does nothing.
                                            if (Utility.versionCompare(currentVersion, storeVersion) < 0) {
                                                showForceUpdateAlert();
                                                // Stores the deep link that MainActivity is holding,
                                                // so it is kept while the app is blocked by the
                                                // dialog.
                                                savePendingDeepLink();
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    // Failures are ignored, so no alert appears when the request fails.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        // The request is asynchronous, so onResponse may run after the fragment has gone, which is
        // why it checks isAdded.
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(forceUpdateRequest);
    }

    private void sendToDstillery() {
        // The flag is set before sending, so the device id goes out at most once while the flag
        // stays true.
        if (!BrandedApplication.getContext().isDstilleryDeviceIdSent()) {
            BrandedApplication.getContext().setDstilleryDeviceIdSent(true);
            Analytics.getInstance(getContext()).sendToDstillery();
        }
    }

    private void showForceUpdateAlert() {
        // A new dialog is built only when none exists or the previous one is no longer showing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("New Update")
                    .setMessage(getString(R.string.force_update))
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // A click dismisses the dialog, and the next resume shows it again if
                            // the build is still outdated.
                            openDownloadLink();
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void savePendingDeepLink() {

        // The host must be MainActivity for this cast. A null or empty link writes nothing.
        if (((MainActivity)getActivity()).deepLinkURL != null && !((MainActivity)getActivity()).deepLinkURL.isEmpty()) {
            SharedPreferences sp = getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pendingDeepLinkURL", ((MainActivity)getActivity()).deepLinkURL);
            editor.apply();
        }
    }

    private void openDownloadLink() {

        String downloadPageUrl = getString(R.string.download_page_url);
        if (downloadPageUrl != null && !downloadPageUrl.isEmpty()){

            // Appends the current time in milliseconds as the query, so each request URL is
            // distinct and a cache keyed on the full URL cannot reuse an earlier response.
            String url = downloadPageUrl + "?" + (new Date()).getTime();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        else {
            final String appPackageName = getActivity().getPackageName();
            try {
                // The market scheme needs a store app. If none is installed,
                // ActivityNotFoundException sends the user to the store's web page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

    }

    /**
     * Left empty without calling super, so the superclass's onViewCreated does not run for this
     * fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {}
}
