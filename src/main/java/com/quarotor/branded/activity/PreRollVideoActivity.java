/*
 * Plays a pre-roll video from the "url" extra, pausing live audio first and resuming the stream
 * afterwards. onCreate shows a spinner, sends a stop action to StreamService (and to
 * PodcastService when a podcast is also playing), and starts a one-second countdown that gives up
 * after five ticks if the video never gets prepared. Once the player is prepared, the countdown is
 * cancelled and a background thread refreshes the remaining-time label while the shared running
 * flag stays true. On completion it queues GET requests to the confirmation and impression URLs,
 * marks the pre-roll as shown, and calls close(), which restarts StreamService only when nothing
 * is casting or playing. A back press finishes without close(), so in that case the stream is not
 * restarted.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;
import io.realm.RealmResults;

public class PreRollVideoActivity extends Activity {

    /**
     * Set to true by onBackPressed so other code can tell that the user left the video with back;
     * nothing in this class clears it again.
     */
    public static boolean backPressed = false;

    private VideoView videoView;

    private TextView timeTextView;

    private String url = "";
    private String confirmationURL = "";
    private String impression = "";

    /**
     * True from onPrepared until completion, timeout or destroy; the label thread checks it after
     * each sleep and exits once it is false.
     */
    private boolean running = false;

    private Dialog progress_spinner;

    /**
     * Seconds left before loading is abandoned; the runnable lowers it once per second, so with no
     * onPrepared it goes 5, 4, 3, 2, 1, 0 and close() runs about five seconds after onCreate.
     */
    private int timeoutRemaining = 5;

    private Handler timeoutHandler = new Handler();
    /**
     * Each tick either gives up at zero (dismiss spinner, mark shown, close) or posts itself again
     * one second later, so only one pending copy exists at a time.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            timeoutRemaining--;
            if (timeoutRemaining == 0) {
                progress_spinner.dismiss();
                timeoutHandler.removeCallbacks(runnable);
                running = false;
                BrandedApplication.getContext().setPreRollVideoShown(true);
                close();
            } else {
                timeoutHandler.postDelayed(this, 1000);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_roll_video);

        timeTextView = findViewById(R.id.timeTextView);

        videoView = findViewById(R.id.videoView);

        progress_spinner = Utility.LoadingSpinner(PreRollVideoActivity.this);
        progress_spinner.show();

        // Live audio is stopped so it does not play over the video; close() later sends the
        // matching play action.
        if (BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, intent);
        }

        // Both flags must be true, so a podcast gets the stop action only while the general
        // playing flag is also set.
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent_podcast = new Intent(this, PodcastService.class);
            intent_podcast.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, intent_podcast);
        }

        // The countdown starts before the extras are read, so even with no extras at all the
        // activity still closes itself after five seconds.
        timeoutHandler.postDelayed(runnable, 1000L);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            confirmationURL = extras.getString("confirmationURL");
            impression = extras.getString("impression");

            Uri uri = Uri.parse(url);
            videoView.setVideoURI(uri);
            videoView.start();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Removing the countdown here means a slow but successful load is never cut
                    // off by the timeout.
                    if (timeoutHandler != null && runnable != null) timeoutHandler.removeCallbacks(runnable);
                    progress_spinner.dismiss();
                    running = true;
                    // Duration in milliseconds is read once; the label thread uses this fixed
                    // value for every update.
                    final int duration = videoView.getDuration();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (true) {
                                    // setText has to run on the UI thread, so the background loop
                                    // posts each update to the view.
                                    timeTextView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Integer division truncates, e.g. duration 30000 and
                                            // position 12400 give 17600 / 1000 = 17 seconds shown.
                                            int remaining_in_seconds = (duration - videoView.getCurrentPosition()) / 1000;
                                            timeTextView.setText("STREAM STARTING IN: " + remaining_in_seconds);
                                        }
                                    });
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // The check comes after the sleep, so one more label update
                                    // may already be posted when the loop stops.
                                    if (running == false || videoView.getCurrentPosition() >= duration) break;
                                }
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Both requests are fire-and-forget: the listeners are empty and close() runs
                    // right after queueing, so the requests go out on the shared Volley queue
                    // after this activity has finished.
                    if (confirmationURL != null && !confirmationURL.isEmpty()) {
                        System.out.println(confirmationURL);
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, confirmationURL,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        VolleySingleton.getInstance(PreRollVideoActivity.this).addToRequestQueue(stringRequest);
                    }

                    if (impression != null && !impression.isEmpty()) {
                        System.out.println(impression);
                        StringRequest impressionRequest = new StringRequest(Request.Method.GET, impression,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        VolleySingleton.getInstance(PreRollVideoActivity.this).addToRequestQueue(impressionRequest);
                    }

                    // Same ending as the timeout path, so either way the pre-roll counts as shown
                    // and the stream may resume.
                    running = false;
                    BrandedApplication.getContext().setPreRollVideoShown(true);
                    close();
                }
            });
        }
    }

    /**
     * Resumes the live stream only when there is no cast session, nothing is playing and at least
     * one StreamingPlayer record exists in Realm; the activity finishes in every case.
     */
    private void close() {
        SessionManager sessionManager = null;
        // If the Cast framework throws here, sessionManager stays null and the code treats that
        // the same as having no active cast session.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        } catch (Exception e) {
            System.out.println(e);
        }
        if ((sessionManager == null || sessionManager.getCurrentCastSession() == null) && !BrandedApplication.getContext().isPlaying()) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<StreamingPlayer> streamingPlayers = realm.where(StreamingPlayer.class)
                    .findAll();
            if (streamingPlayers != null) {
                if (streamingPlayers.size() > 0) {
                    Intent intent = new Intent(this, StreamService.class);
                    intent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(this, intent);

                    Analytics.getInstance(this).trackFirebaseStreamingPlayerEvent("play", "listen live", this);
                }
            }
            // The Realm instance opened above is closed before finish, after the query results
            // have been used.
            realm.close();
        }
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press (repeat count 0) is taken, so holding the key
        // does not call onBackPressed again and again.
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back skips close(), so the stream is not restarted and setPreRollVideoShown is not
        // called.
        backPressed = true;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        // Clearing running stops the label thread's loop, and removing the callback keeps a
        // pending countdown tick from calling close() on an activity that is already destroyed.
        running = false;
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
        if (timeoutHandler != null && runnable != null)
            timeoutHandler.removeCallbacks(runnable);

        super.onDestroy();
        System.gc();
    }
}
