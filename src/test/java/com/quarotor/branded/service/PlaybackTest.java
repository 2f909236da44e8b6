/*
 * Drives the app's playback end to end under Robolectric. Each test first seeds Realm with a
 * stream, an on-air show and one podcast, and registers their durations with ShadowMediaPlayer. It
 * then acts through fragments, notification actions, the pre-roll activity or the Android Auto
 * browser service. The shadow application only queues the intents that startService and
 * stopService send. runServices drains those queues, creating, restarting and destroying one
 * ServiceController per class in the services map. Checks then read the MediaPlayer of the running
 * StreamService or PodcastService, the notification manager and the BrandedApplication state, so
 * runServices must follow every action before anything is asserted.
 */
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
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import android.content.BroadcastReceiver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.ListenLiveAdViewFragment;
import com.quarotor.branded.ListenLiveFragment;
import com.quarotor.branded.ListenLiveWidgetFragment;
import com.quarotor.branded.PodcastsFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.PreRollVideoActivity;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Both URLs are written to Realm and also used as ShadowMediaPlayer data-source keys in store,
     * so a player given either one finds the media info registered for it.
     */
    private static final String STREAM = "http://stream.example/live";
    private static final String EPISODE = "http://podcasts.example/one.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, as carried in each intent's component. An entry exists
     * only while that service is created and not yet destroyed, which is what lets player() return
     * null for a stopped service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept so a test can set further fields on the record made in store, as the pre-roll test does
     * with its URLs.
     */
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
        // MediaInfo takes a duration and a preparation delay. The stream gets one hour (3600000
        // ms) and the episode ten minutes (600000 ms), both with no delay, so a prepare completes
        // as soon as the looper runs. A 30000 ms seek stays well inside the episode.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    // Runs what the app started or stopped, as the system would, one service instance a class.
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // Handles at most 20 started intents, so services that keep starting each other cannot
        // loop forever; anything still queued after 20 rounds is not run.
        for (int i = 0; i < 20; i++) {
            // Idling first lets work the app posted to the main looper run, so the intents it
            // issues are queued before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped;
            // Stops are handled before the next start. A destroyed controller leaves the map, so a
            // later start of that class builds a fresh instance; a stop for a class never built is
            // ignored.
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) controller.destroy();
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            // Only the first start of a class builds and creates it. Later starts reuse the same
            // instance, as repeated startService calls reach one running service.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 0);
        }
    }

    /**
     * Sends the app's prefix plus a short action name, e.g. ACTION_PLAYER_PLAY, as startService
     * would, then runs the result.
     */
    private void start(Class<?> service, String action) throws Exception {
        app.startService(new Intent(app, service).setAction("com.quarotor.theriver1005." + action));
        runServices();
    }

    /**
     * Returns null when the service is not running. Any class other than StreamService is cast to
     * PodcastService, so only these two may be asked for.
     */
    private MediaPlayer player(Class<?> service) {
        ServiceController<? extends Service> controller = services.get(service.getName());
        if (controller == null) return null;
        Service s = controller.get();
        return s instanceof StreamService ? ((StreamService) s).mediaPlayer : ((PodcastService) s).mediaPlayer;
    }

    /**
     * The tests read id 1 after starting the stream and id 2 after starting the podcast.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private BrandedApplication state() {
        return BrandedApplication.getContext();
    }

    /**
     * Each call builds a new MainActivity, so every fragment shown lives on its own activity.
     * commitNow attaches the fragment synchronously, so getView is ready on return.
     */
    private <F extends Fragment> F show(F fragment) {
        // A restored MainActivity: it hosts the screens without fetching the settings or home.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * A new bar is built on each call, so its label shows the state at that moment, not that of an
     * older view.
     */
    private Button playerBar() {
        return show(new ListenLiveWidgetFragment()).getView().findViewById(R.id.listenNowButton);
    }

    private String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void streamFromListenLiveScreenAndPlayerBar() throws Exception {
        // Before any playback the bar offers LISTEN NOW.
        assertEquals("LISTEN NOW", playerBar().getText().toString());

        ListenLiveFragment screen = show(new ListenLiveFragment());
        // The on-air name stored in store appears upper-cased.
        assertEquals("MORNING SHOW", text(screen, R.id.onAirTextView));
        assertTrue(screen.getChildFragmentManager().findFragmentById(R.id.listenLiveAdSlot) instanceof ListenLiveAdViewFragment);
        screen.getView().findViewById(R.id.playButton).performClick();
        runServices();
        assertTrue(player(StreamService.class).isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, state().getCurrentPlayer());
        assertTrue(state().isPlaying());
        // A second click stops the stream rather than pausing it: the service is destroyed, so
        // player() gives null.
        screen.getView().findViewById(R.id.playButton).performClick();
        runServices();
        assertNull(player(StreamService.class));
        assertFalse(state().isPlaying());

        Button bar = playerBar();
        // After the stream has played and stopped once, the bar reads NOW PLAYING and toggles the
        // same StreamService.
        assertEquals("NOW PLAYING", bar.getText().toString());
        bar.performClick();
        runServices();
        assertTrue(player(StreamService.class).isPlaying());
        bar.performClick();
        runServices();
        assertNull(player(StreamService.class));
    }

    @Test
    public void podcastPlaysPausesAndSkips() throws Exception {
        // The stream runs first so the test can show that a podcast replaces it: once the episode
        // plays, StreamService has been destroyed.
        start(StreamService.class, "ACTION_PLAYER_PLAY");
        PodcastsFragment screen = show(new PodcastsFragment());
        ListView list = screen.getView().findViewById(R.id.podcastsListView);
        assertEquals("The Show: Episode One", list.getAdapter().getItem(0));
        // performItemClick needs a row view, taken here from the adapter itself.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        runServices();
        MediaPlayer player = player(PodcastService.class);
        assertTrue(player.isPlaying());
        assertNull(services.get(StreamService.class.getName()));
        assertTrue(state().isPodcastPlaying());

        ListenLiveWidgetFragment bar = show(new ListenLiveWidgetFragment());
        // While a podcast is current, the bar shows its show and title upper-cased.
        assertEquals("THE SHOW: EPISODE ONE", text(bar, R.id.onAirTextView));
        bar.getView().findViewById(R.id.listenNowButton).performClick();
        runServices();
        // For a podcast the bar pauses rather than stops: the same player object stays, just not
        // playing.
        assertFalse(player.isPlaying());
        assertFalse(state().isPlaying());
        int paused = player.getCurrentPosition();
        // Seeks run while paused. Two jumps forward and one back leave the player one jump ahead:
        // 2 × 30000 − 30000 = 30000 ms. This matches the single 30000 ms jump checked in the
        // Android Auto test.
        start(PodcastService.class, "ACTION_PLAYER_FORWARD");
        start(PodcastService.class, "ACTION_PLAYER_FORWARD");
        start(PodcastService.class, "ACTION_PLAYER_BACKWARD");
        assertEquals(paused + 30000, player.getCurrentPosition());
        bar.getView().findViewById(R.id.listenNowButton).performClick();
        runServices();
        assertTrue(player.isPlaying());
        // The position is checked with >= because the shadow player's position may move on once
        // playback resumes.
        assertTrue(player.getCurrentPosition() >= paused + 30000);
    }

    // Presses the notification's button the way the lock screen does: its broadcast to its own receiver.
    private void press(int id, String title) throws Exception {
        Notification.Action action = notification(id).actions[0];
        assertEquals(title, action.title.toString());
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
        runServices();
    }

    @Test
    public void lockScreenStopsAndPlays() throws Exception {
        // The single action's label follows the state: Stop while streaming, then Play once
        // stopped. For the podcast it is Pause, then Play.
        start(StreamService.class, "ACTION_PLAYER_PLAY");
        press(1, "Stop");
        // Stop from the notification destroys the stream service, whereas Pause on the podcast
        // keeps its player.
        assertNull(player(StreamService.class));
        press(1, "Play");
        assertTrue(player(StreamService.class).isPlaying());

        // A podcast started directly has no list click behind it, so the test sets the episode in
        // the application state first.
        state().setSelectedPodcastURL(EPISODE);
        start(PodcastService.class, "ACTION_PLAYER_PLAY");
        press(2, "Pause");
        assertFalse(player(PodcastService.class).isPlaying());
        press(2, "Play");
        assertTrue(player(PodcastService.class).isPlaying());
    }

    @Test
    public void preRollPlaysOnceBeforeTheStream() throws Exception {
        // Thread-safe, because the server's handler adds to the list on its own threads while the
        // test thread reads it.
        final List<String> pings = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, which getAddress then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            pings.add(exchange.getRequestURI().getPath());
            // The ping is answered with status 200 and no body (length −1).
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String host = "http://localhost:" + server.getAddress().getPort();
        streamingPlayer.setPreRollURL(host + "/preroll.mp4");
        streamingPlayer.setConfirmationURL(host + "/confirm");
        streamingPlayer.setImpression(host + "/impression");

        // Played to the end: pings, then the stream.
        ActivityController<PreRollVideoActivity> activity = preRoll();
        shadowOf((VideoView) activity.get().findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.get().isFinishing());
        activity.destroy();
        runServices();
        assertTrue(player(StreamService.class).isPlaying());
        // Waits up to 100 × 50 ms = 5 s for both pings, since they arrive from other threads.
        for (int i = 0; i < 100 && pings.size() < 2; i++) Thread.sleep(50);
        server.stop(0);
        // containsAll lets the two pings arrive in either order.
        assertTrue(pings.containsAll(List.of("/confirm", "/impression")));

        // Once: the next play is the stream's own.
        start(StreamService.class, "ACTION_PLAYER_STOP");
        start(StreamService.class, "ACTION_PLAYER_PLAY");
        assertTrue(player(StreamService.class).isPlaying());
        start(StreamService.class, "ACTION_PLAYER_STOP");

        // Not prepared in 5 s: gives up, then the stream.
        state().setPreRollVideoShown(false);
        activity = preRoll();
        // Only the looper's clock moves here; no real time passes and no prepared callback is ever
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.get().isFinishing());
        activity.destroy();
        runServices();
        // Giving up still marks the pre-roll as shown.
        assertTrue(state().isPreRollVideoShown());
        assertTrue(player(StreamService.class).isPlaying());
        start(StreamService.class, "ACTION_PLAYER_STOP");

        // Back: leaves without the stream.
        state().setPreRollVideoShown(false);
        activity = preRoll();
        activity.get().onBackPressed();
        assertTrue(activity.get().isFinishing());
        activity.destroy();
        // Idling past the 5 s timeout after back checks that no delayed start of the stream is
        // left behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runServices();
        assertNull(player(StreamService.class));
    }

    // Play with a pre-roll due: no stream yet, the pre-roll activity instead.
    private ActivityController<PreRollVideoActivity> preRoll() throws Exception {
        // When this returns, no StreamService is left running, and the activity intent must carry
        // the confirmation URL as an extra.
        start(StreamService.class, "ACTION_PLAYER_PLAY");
        assertNull(player(StreamService.class));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(streamingPlayer.getConfirmationURL(), intent.getStringExtra("confirmationURL"));
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(PreRollVideoActivity.class, intent).setup();
    }

    @Test
    public void androidAutoBrowsesAndPlays() throws Exception {
        ServiceController<AndroidAutoService> auto = Robolectric.buildService(AndroidAutoService.class).create();
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Hands the service's own binder to the shadow application, so MediaBrowserCompat connects
        // in-process; the connection completes when the looper idles.
        shadowOf(app).setComponentNameAndServiceForBindService(component, auto.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isConnected());

        // Maps each parent id to its children's media ids, in the order the service sends them.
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
        // The root holds the live entry and the podcasts entry. Podcasts list playlists by
        // playlist id, and a playlist lists its podcasts by podcast id, as seeded in store.
        assertEquals(List.of("listenLiveMediaId", "podcastsMediaId"), children.get("rootMediaId"));
        assertEquals(List.of("list1"), children.get("podcastsMediaId"));
        assertEquals(List.of("pod1"), children.get("list1"));

        // What the session hands on when Android Auto sends a command (the framework's session has no controller link here).
        Field field = AndroidAutoService.class.getDeclaredField("mMediaSessionCallback");
        field.setAccessible(true);
        MediaSessionCompat.Callback controls = (MediaSessionCompat.Callback) field.get(auto.get());
        controls.onPlayFromMediaId("pod1", null);
        runServices();
        assertTrue(player(PodcastService.class).isPlaying());
        // While a podcast plays, the playback state published through mController carries two
        // custom actions.
        assertEquals(2, auto.get().mController.getPlaybackState().getCustomActions().size());
        controls.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        runServices();
        // From position 0, one jump forward lands at 30000 ms.
        assertEquals(30000, player(PodcastService.class).getCurrentPosition());
        controls.onPause();
        runServices();
        assertFalse(player(PodcastService.class).isPlaying());
        // Pause publishes STATE_STOPPED in the session, though the player itself is only paused.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, auto.get().mController.getPlaybackState().getState());
        // A single ACTION_DOWN play/pause key event. Each delivery toggles playback, so three
        // presses give play, pause, play.
        Intent playPause = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        controls.onMediaButtonEvent(playPause);
        runServices();
        assertTrue(player(PodcastService.class).isPlaying());
        controls.onMediaButtonEvent(playPause);
        runServices();
        assertFalse(player(PodcastService.class).isPlaying());
        controls.onMediaButtonEvent(playPause);
        runServices();
        assertTrue(player(PodcastService.class).isPlaying());
        // Choosing the live media id switches sources: the stream plays and the podcast service is
        // destroyed.
        controls.onPlayFromMediaId("listenLiveMediaId", null);
        runServices();
        assertTrue(player(StreamService.class).isPlaying());
        assertNull(player(PodcastService.class));
    }
}
