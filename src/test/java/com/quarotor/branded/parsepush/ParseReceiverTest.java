/*
 * Each test sends Parse's RECEIVE broadcast to the app's own package with a JSON payload, idles
 * the looper, and reads the NotificationManager shadow. An alert produces two notifications: a
 * group summary under ParseReceiver.NOTIFICATION_ID, and the pushed one, which child() picks out.
 * One test follows the pushed notification's content intent into MainActivity. Another serves a
 * PNG from a local HttpServer to check the big picture. withSound lowers SDK_INT to 25 so the
 * sound rules can be read.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.quarotor.branded.R;
import com.quarotor.branded.ScreenTestBase;
import com.quarotor.branded.WebFragment;
import com.quarotor.branded.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Parse pushes sent as the system sends them, read back as posted notifications and started activities. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ParseReceiverTest extends ScreenTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void push(String json) {
        // setPackage limits delivery to this app's receivers, and idle() lets the receiver run
        // before anything is checked.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
        idle();
    }

    private List<Notification> posted() {
        return shadowOf(nm).getAllNotifications();
    }

    /** The pushed notification (not the group summary). */
    private Notification child() {
        for (Notification n : posted()) {
            // Compares by identity with the summary; returns null when only the summary, or
            // nothing, has been posted.
            if (n != shadowOf(nm).getNotification(ParseReceiver.NOTIFICATION_ID)) return n;
        }
        return null;
    }

    @Test
    public void alertPostsGroupedNotificationAndSummaryThatOpenMainActivityFollowingTheUrl() throws Exception {
        push(new JSONObject().put("title", "Contest").put("alert", "Win tickets today").put("url", "http://www.example.com/win").toString());

        // The summary and the pushed notification.
        assertEquals(2, posted().size());
        Notification summary = shadowOf(nm).getNotification(ParseReceiver.NOTIFICATION_ID);
        Notification child = child();
        for (Notification n : new Notification[] {summary, child}) {
            assertEquals("branded_notification_channel", n.getChannelId());
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, n.getGroup());
            assertEquals("Contest", n.extras.getString(Notification.EXTRA_TITLE));
            // Both notifications carry the alert as big text under the push's title.
            assertEquals("Win tickets today", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertTrue((child.flags & Notification.FLAG_GROUP_SUMMARY) == 0);

        // The tap: the notification's intent is Parse's OPEN broadcast with the payload.
        child.contentIntent.send();
        // Lets the OPEN broadcast run; its receiver starts MainActivity with the payload.
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.example.com/win", new JSONObject(started.getStringExtra("com.parse.Data")).getString("url"));

        // Building the activity from the started intent delivers the payload as a launch.
        activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        waitFor(() -> screen() instanceof WebFragment);
        assertEquals("http://www.example.com/win", screen().getArguments().getString("requestURLString"));
    }

    @Test
    public void noTitleUsesAppNameAndNoAlertPostsNothing() throws Exception {
        push(new JSONObject().put("url", "http://www.example.com/").toString());
        // Without an alert nothing is posted, not even a summary.
        assertEquals(0, posted().size());

        push(new JSONObject().put("alert", "Traffic update").toString());
        // With no title, the app's name is used.
        assertEquals(app.getString(R.string.app_name), child().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void chatPushOffTheChatScreenIsANormalNotification() throws Exception {
        // No activity is showing, so a chat link is posted as an ordinary notification.
        push(new JSONObject().put("alert", "We're live").put("url", "app://chat/Morning%20Show").toString());
        assertEquals("We're live", child().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void mediaUrlImageIsTheBigPicture() throws Exception {
        // The 40-pixel width identifies the bitmap later.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/missing.png")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/promo.png";
            push(new JSONObject().put("alert", "See the stage").put("media-url", url).toString());
            // The image is fetched asynchronously, so the test waits for both notifications rather
            // than relying on one idle.
            waitFor(() -> posted().size() == 2);
            Notification child = child();
            assertNotNull(child.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals(40, ((Bitmap) child.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

            // An image that fails to load: the notification without it.
            nm.cancelAll();
            push(new JSONObject().put("alert", "See the stage").put("media-url", url.replace("promo", "missing")).toString());
            waitFor(() -> posted().size() == 2);
            // A 404 image still produces the notification, but without a picture.
            assertNull(child().extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            server.stop(0);
        }
    }

    /**
     * From Android 8 the channel decides the sound and NotificationCompat drops the builder's, so
     * the sound rules are read as the devices before channels (API 25) get them.
     */
    private Notification withSound(String sound) throws Exception {
        JSONObject data = new JSONObject().put("alert", "Hi");
        if (sound != null) data.put("sound", sound);
        nm.cancelAll();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            push(data.toString());
        } finally {
            // The finally block restores SDK_INT to 35 even if the push throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        return child();
    }

    @Test
    public void soundRules() throws Exception {
        // A bundled sound name maps to the raw push_sound resource: an android.resource URI whose
        // authority is the package and whose last segment is the resource id.
        Uri bundled = withSound("push-sound.wav").sound;
        assertEquals(app.getPackageName(), bundled.getAuthority());
        assertEquals(R.raw.push_sound, Integer.parseInt(bundled.getLastPathSegment()));
        // A sound that is not bundled gives no URI and DEFAULT_ALL defaults.
        Notification n = withSound("chime.caf");
        assertNull(n.sound);
        assertEquals(Notification.DEFAULT_ALL, n.defaults);
        // Without a sound key, only vibration is set.
        n = withSound(null);
        assertNull(n.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
        // With PushSounds set to false, even the bundled sound is dropped and only vibration is
        // set.
        app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
        n = withSound("push-sound.wav");
        assertNull(n.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
    }
}
