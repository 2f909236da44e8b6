package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.carbon.CarbonServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// The host's part, as Android would do it: the content server behind the app's http, the
// launcher intent, the main looper, and a reading of what the screen shows.
public class AppHost {

    /**
     * Shared by every test in the JVM. carbonFolder records which folder it serves.
     */
    public static CarbonServer carbon;
    private static String carbonFolder;
    private static ActivityController<MainActivity> controller;

    // Starts the content stand-in on a folder and sends the app's plain http through it.
    public static CarbonServer carbon(String folder) throws IOException {
        // The same folder reuses the running server and its recorded votes. A new folder stops it
        // and starts another on a new free port.
        if (!folder.equals(carbonFolder)) {
            if (carbon != null) {
                carbon.stop();
            }
            carbonFolder = folder;
            carbon = CarbonServer.start(folder, 0);
            // These are JVM-wide: every later plain http URL opened through java.net goes to this
            // server, whatever its host. https is not affected.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(carbon.getPort()));
        }
        return carbon;
    }

    // Launches MainActivity through the manifest's launcher intent, with an optional link as data.
    public static MainActivity launch(String link) {
        Context context = RuntimeEnvironment.getApplication();
        // Requires a launcher activity in the manifest; otherwise the intent is null.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null or empty link launches without data.
        if (link != null && !link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        return launch(intent);
    }

    public static MainActivity launch(Intent intent) {
        // Kept for recreate(), which needs a launch first.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    // As on rotation: the activity is destroyed and made again from its saved state.
    public static MainActivity recreate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    // Runs the main looper (and its clock) until the condition holds, for 20 s at most.
    public static boolean idleUntil(BooleanSupplier done) {
        // A wall-clock limit. Each round moves the looper clock 50 ms, then sleeps 20 ms of real
        // time so background threads can post results. Returns false on timeout or interrupt.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    // Lets the looper run until nothing new has been posted for a while.
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        // Ends after 1.5 s of real time with the looper idle at every check, or after 10 s in any
        // case.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            // Idleness is checked before idling, so work posted by other threads during the sleep
            // restarts the quiet window.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // The title, the visible texts, the list rows and each WebView's page.
    public static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder("title: " + activity.getTitle() + "\n");
        read(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void read(View view, StringBuilder out) {
        // Views that are not VISIBLE are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.listenLiveWidgetView) {
            out.append("player bar:\n");
        }
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            // Rows come fresh from the adapter, so every row is read, not only the laid-out ones.
            // A null adapter adds nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("row: ");
                read(adapter.getView(i, null, (ListView) view), out);
            }
        } else if (view instanceof WebView) {
            // Data loaded with a base URL takes precedence. A WebView that has loaded nothing
            // prints "null".
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            out.append("web: ").append(page != null ? page.data : shadowOf((WebView) view).getLastLoadedUrl()).append("\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
