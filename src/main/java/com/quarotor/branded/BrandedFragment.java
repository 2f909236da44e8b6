package com.quarotor.branded;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;
import io.realm.RealmResults;

// Base of the app's fragments: the host activity and the player bar.
public class BrandedFragment extends Fragment {

    public View listenLiveView;
    public RealmResults<OnAir> onAirInfo;
    public boolean streamingApp = false;
    public boolean onAir = false;

    // Shows the player bar when the app has a stream and someone is on air.
    public void setupListenLive() {
        Realm realm = Realm.getDefaultInstance();
        // A stored StreamingPlayer row marks the app as having a live stream.
        streamingApp = realm.where(StreamingPlayer.class).findFirst() != null;
        realm.close();
        onAir = onAirInfo != null && !onAirInfo.isEmpty();
        // The flags are updated even without a player bar view, so subclasses can still read them.
        if (listenLiveView == null) {
            return;
        }
        if (streamingApp && onAir) {
            listenLiveView.setVisibility(View.VISIBLE);
            // The widget is added only once. commitAllowingStateLoss lets this run from network
            // callbacks after the state is saved.
            if (getChildFragmentManager().findFragmentById(listenLiveView.getId()) == null) {
                getChildFragmentManager().beginTransaction().replace(listenLiveView.getId(), new ListenLiveWidgetFragment()).commitAllowingStateLoss();
            }
        } else {
            listenLiveView.setVisibility(View.GONE);
        }
    }
}
