package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackTest {
    private static final String STREAM = "http://stream.example/live";
    private static final String EPISODE = "http://podcasts.example/one.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private StreamingPlayer streamingPlayer;

    @Before
    public void store() {
        Realm realm = Realm.getDefaultInstance();
        streamingPlayer = realm.createObject(StreamingPlayer.class);
        streamingPlayer.setStreamURL(STREAM);
        realm.createObject(OnAir.class).setName("Morning Show");
        PodcastPlaylist playlist = realm.createObject(PodcastPlaylist.class);
        playlist.setPlaylistId("list1");
        playlist.setTitle("The Show");
        Podcast podcast = realm.createObject(Podcast.class);
        podcast.setPodcastId("pod1");
        podcast.setPlaylistId("list1");
        podcast.setShow("The Show");
        podcast.setTitle("Episode One");
        podcast.setPodcastURL(EPISODE);
        realm.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    // Runs what the app started or stopped, as the system would, one service instance a class.
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) controller.destroy();
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 0);
        }
    }

    private void start(Class<?> service, String action) throws Exception {
        app.startService(new Intent(app, service).setAction("com.quarotor.theriver1005." + action));
        runServices();
    }

    private MediaPlayer player(Class<?> service) {
        ServiceController<? extends Service> controller = services.get(service.getName());
        if (controller == null) return null;
        Service s = controller.get();
        return s instanceof StreamService ? ((StreamService) s).mediaPlayer : ((PodcastService) s).mediaPlayer;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private BrandedApplication state() {
        return BrandedApplication.getContext();
    }

    @Test
    public void streamPlaysAndStops() throws Exception {
        start(StreamService.class, "ACTION_PLAYER_PLAY");
        assertTrue(player(StreamService.class).isPlaying());
        assertTrue(state().isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, state().getCurrentPlayer());
        assertEquals("Stop", notification(1).actions[0].title);

        start(StreamService.class, "ACTION_PLAYER_STOP");
        assertNull(player(StreamService.class));
        assertFalse(state().isPlaying());
        assertEquals("Play", notification(1).actions[0].title);
    }

    @Test
    public void androidAutoBrowsesAndPlays() throws Exception {
        ServiceController<AndroidAutoService> auto = Robolectric.buildService(AndroidAutoService.class).create();
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, auto.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isConnected());

        final Map<String, List<String>> children = new HashMap<>();
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                List<String> ids = new ArrayList<>();
                for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
                children.put(parentId, ids);
            }
        };
        browser.subscribe(browser.getRoot(), callback);
        browser.subscribe("podcastsMediaId", callback);
        browser.subscribe("list1", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("listenLiveMediaId", "podcastsMediaId"), children.get("rootMediaId"));
        assertEquals(List.of("list1"), children.get("podcastsMediaId"));
        assertEquals(List.of("pod1"), children.get("list1"));

        MediaControllerCompat.TransportControls controls = auto.get().mController.getTransportControls();
        controls.playFromMediaId("pod1", null);
        runServices();
        assertTrue(player(PodcastService.class).isPlaying());
        controls.sendCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        runServices();
        assertEquals(30000, player(PodcastService.class).getCurrentPosition());
        controls.pause();
        runServices();
        assertFalse(player(PodcastService.class).isPlaying());
        auto.get().mController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        runServices();
        assertTrue(player(PodcastService.class).isPlaying());
        controls.playFromMediaId("listenLiveMediaId", null);
        runServices();
        assertTrue(player(StreamService.class).isPlaying());
        assertNull(player(PodcastService.class));
    }
}
