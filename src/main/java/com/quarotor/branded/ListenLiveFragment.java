/*
 * Shows the stored on-air name, a play/stop button for the live stream and a child fragment in the
 * ad slot. If no on-air row is stored yet, it fetches the home URL, lets CarbonHelper store the
 * on-air info and reads it again. Play state comes from BrandedApplication, and the button sends a
 * play or stop action to StreamService. onResume syncs the icon with the shared state again.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

/**
 * The listen-live screen (app://listenlive): who is on air, play/stop of the live stream, and the
 * listen-live banner.
 */
public class ListenLiveFragment extends BrandedFragment {
    private ImageButton playButton;
    private TextView onAirTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_listen_live, container, false);
        onAirTextView = parentView.findViewById(R.id.onAirTextView);
        // At a cold start the on-air info may not be stored yet: the home page brings it.
        if (!showOnAir()) {
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, getString(R.string.home_url), null,
                    response -> {
                        // The response can arrive after the screen is gone, and then it is
                        // ignored.
                        if (isAdded()) {
                            Realm realm = Realm.getDefaultInstance();
                            // The info is stored through a short-lived Realm; showOnAir then reads
                            // it in a Realm of its own.
                            CarbonHelper.parseOnAirInfo(response, realm);
                            realm.close();
                            showOnAir();
                        }
                    },
                    error -> { }));
        }

        playButton = parentView.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playStop();
            }
        });

        // Added only on first creation; after a recreation the restored child is kept, so no
        // second ad fragment is added.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.listenLiveAdSlot, new ListenLiveAdViewFragment()).commit();
        }
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Listen Live");
        // Picks up play state changes made while this screen was paused.
        setPlayButton(isStreamPlaying());
    }

    // Shows the stored on-air name; false when none is stored.
    private boolean showOnAir() {
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        // isValid also rejects a row that has been deleted.
        boolean shown = onAir != null && onAir.isValid();
        if (shown) {
            // The name is read and uppercased before the Realm is closed below.
            onAirTextView.setText(onAir.getName().toUpperCase());
        }
        realm.close();
        return shown;
    }

    private boolean isStreamPlaying() {
        // Both must hold: while a podcast plays, currentPlayer is PODCASTS, so this returns false
        // and the button shows play.
        return BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying();
    }

    /**
     * As on the player bar, the icon follows the action right away.
     */
    private void playStop() {
        boolean playing = isStreamPlaying();
        Intent serviceIntent = new Intent(getActivity(), StreamService.class);
        // If the stream is playing this sends ACTION_PLAYER_STOP; otherwise it sends
        // ACTION_PLAYER_PLAY.
        serviceIntent.setAction(playing ? StreamService.ACTION_PLAYER_STOP : StreamService.ACTION_PLAYER_PLAY);
        // On Android 8 and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
        // The icon flips without waiting for the service; onResume later corrects it from the
        // shared state.
        setPlayButton(!playing);
    }

    private void setPlayButton(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.listen_live_player_pause : R.drawable.listen_live_player_play);
    }
}
