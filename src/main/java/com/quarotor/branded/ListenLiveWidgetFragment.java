/*
 * Shows a bar with a play button and a scrolling "on air" label, and adjusts both to the app-wide
 * player state each time the fragment resumes. setupButtonState picks one of three setups from
 * BrandedApplication's current player: none, podcasts, or any other player, which is treated as
 * the live stream. Each setup sets the button text, icon, label and two click listeners, one for
 * the button and one for the whole bar. Play/pause taps send play or stop action intents to
 * StreamService or PodcastService and swap the icon at once. The podcast path also records
 * analytics events.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {
    private View parentView;
    private Button listenNowButton;
    private TextView onAirTextView;
    private RelativeLayout listenLiveWidgetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        parentView = inflater.inflate(R.layout.fragment_listen_live_widget, container, false);

        listenNowButton = parentView.findViewById(R.id.listenNowButton);
        onAirTextView = parentView.findViewById(R.id.onAirTextView);
        onAirTextView.setSelected(true);
        listenLiveWidgetView = parentView.findViewById(R.id.listenLiveWidgetView);

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) { }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so playback changes made elsewhere while this fragment was
        // hidden are picked up.
        this.setupButtonState();
    }

    /**
     * A null player means nothing has played yet. PODCASTS gets the podcast setup, and every other
     * player type gets the live-stream setup.
     */
    private void setupButtonState() {
        if(BrandedApplication.getContext().getCurrentPlayer() == null) {
            this.setupDefaultButton();
        } else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            this.setupPodcastsButton();
        } else {
            this.setupListenLiveButton();
        }
    }

    /**
     * With no player active, both the button and the bar open the listen-live screen instead of
     * starting playback.
     */
    private void setupDefaultButton() {
        listenNowButton.setText(getString(R.string.listen_now));
        this.setPlayImage();

        // A Realm instance is opened for each setup and closed below. The first OnAir row's name
        // is copied into the TextView before close(), since a managed object can't be read after
        // its Realm is closed.
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();

        // With no OnAir row, the label keeps whatever text it already had.
        if(onAir != null && onAir.isValid()) {
            onAirTextView.setText(onAir.getName().toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListenLive();
            }
        });

        realm.close();

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListenLive();
            }
        });
    }

    /**
     * In live mode the button toggles the stream in place, while tapping the rest of the bar still
     * navigates to the listen-live screen.
     */
    private void setupListenLiveButton() {
        listenNowButton.setText(getString(R.string.now_playing));

        if(BrandedApplication.getContext().isPlaying()) {
            this.setPauseImage();
        } else {
            this.setPlayImage();
        }

        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();

        if(onAir != null && onAir.isValid()) {
            onAirTextView.setText(onAir.getName().toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseListenLive();
            }
        });

        realm.close();

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               goListenLive();
            }
        });
    }

    /**
     * Reads the selected podcast from BrandedApplication rather than Realm; with no podcast
     * selected, the label is left unchanged.
     */
    private void setupPodcastsButton() {
        listenNowButton.setText(getString(R.string.now_playing));

        if(BrandedApplication.getContext().isPlaying()) {
            this.setPauseImage();
        } else {
            this.setPlayImage();
        }

        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();

        if(podcast != null) {
            String name = podcast.getTitle();

            // Example: show "Morning" with title "Ep 3" shows "MORNING: EP 3", and an empty show
            // shows "EP 3". getShow() must be non-null here.
            if(!podcast.getShow().isEmpty()) {
                name = podcast.getShow() + ": " + podcast.getTitle();
            }

            onAirTextView.setText(name.toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                playPausePodcasts();
            }
        });

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPodcasts();
            }
        });
    }

    /**
     * The drawable must be a BitmapDrawable for the cast to succeed. It is scaled to 10 x 12 dp,
     * tinted with link_color, and placed at the button's right with 6 dp padding. Before Lollipop,
     * the tint goes through DrawableCompat instead of a colour filter.
     */
    private void setPlayImage() {
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_play)).getBitmap();

        Drawable buttonDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonDrawable.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
        } else {
            buttonDrawable = DrawableCompat.wrap(buttonDrawable);
            DrawableCompat.setTint(buttonDrawable, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
        }

        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    /**
     * Same sizing, tint and placement as setPlayImage, using the pause drawable.
     */
    private void setPauseImage() {
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_pause)).getBitmap();

        Drawable buttonDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonDrawable.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
        } else {
            buttonDrawable = DrawableCompat.wrap(buttonDrawable);
            DrawableCompat.setTint(buttonDrawable, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, buttonDrawable, null);
        }

        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    /**
     * Both navigation helpers cast getActivity() to MainActivity, so they need that activity as
     * host.
     */
    private void goListenLive() {
        Utility.deepLink("app://listenlive", "", (MainActivity)getActivity(), null);
    }

    private void goPodcasts() {
        Utility.deepLink("app://podcasts", "", (MainActivity)getActivity(), null);
    }

    /**
     * The icon is swapped as soon as the intent is sent, without waiting for the service to change
     * state.
     */
    private void playPauseListenLive() {
        if(BrandedApplication.getContext().isPlaying()) {
            this.stopStreamService();
            this.setPlayImage();
        } else {
            this.startStreamService();
            this.setPauseImage();
        }
    }

    /**
     * Acts only when a podcast is selected; with none, a tap changes nothing. Each toggle logs one
     * podcast event and one player event tagged "listen now bar".
     */
    private void playPausePodcasts() {
        if(BrandedApplication.getContext().isPlaying()) {
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                this.stopPodcastService();
                this.setPlayImage();

                Analytics.getInstance(this.getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(this.getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        } else {
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                this.startPodcastService();
                this.setPauseImage();

                Analytics.getInstance(this.getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(this.getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }
    }

    /**
     * Both start and stop go through startForegroundService, and the intent's action string tells
     * the service which one to do. The podcast helpers below use the same two actions on
     * PodcastService.
     */
    private void startStreamService() {
        Intent serviceIntent = new Intent(getActivity(), StreamService.class);
        serviceIntent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void stopStreamService() {
        Intent serviceIntent = new Intent(getActivity(), StreamService.class);
        serviceIntent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void startPodcastService() {
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void stopPodcastService() {
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.theriver1005.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }
}
