/*
 * Before each test a CarbonServer is started over the documents under stubs/carbon/docs and its
 * recorded votes are cleared. A subclass can instead serve an edited copy of those documents, as
 * long as it does so before it launches. Once MainActivity is running, screen() reads whichever
 * fragment sits in the activity's fragment container, and idle and waitFor advance the main looper
 * so that posted work runs. The static readers return what a WebView or the latest dialog was last
 * given, and return an empty string rather than null when nothing is there.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.carbon.CarbonServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app against the Carbon stand-in (as the JVM's http proxy) and waits on its screens. */
public abstract class ScreenTestBase {
    protected static final String SITE = "http://www.theriver1005.com";
    /**
     * serveDocsWith reassigns this, so a test that edits the documents calls that method before
     * launching.
     */
    protected CarbonServer carbon;
    protected MainActivity activity;

    @Before
    public void startCarbon() throws Exception {
        carbon = AppHost.carbon("stubs/carbon/docs");
        // Emptied at the start of each test so that votes recorded earlier are not counted by
        // later assertions.
        carbon.votes.clear();
    }

    /** Serves a copy of the stand-in's documents in which file holds json instead. */
    protected void serveDocsWith(String file, String json) throws IOException {
        Path docs = Files.createTempDirectory("docs");
        // Files.walk yields the root first and each directory before its contents, so copying a
        // directory creates it empty before its files arrive. The root itself relativizes to an
        // empty path and resolves to docs, which REPLACE_EXISTING lets the copy overwrite while it
        // is still empty.
        for (Path from : (Iterable<Path>) Files.walk(Paths.get("stubs/carbon/docs"))::iterator) {
            Files.copy(from, docs.resolve(Paths.get("stubs/carbon/docs").relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Written after the copy, so this content replaces the copied file. The file's parent
        // directory must already exist in the copied tree, because Files.write does not create
        // directories.
        Files.write(docs.resolve(file), json.getBytes());
        // Starts a new server on the temporary directory and drops the reference to the previous
        // one.
        carbon = AppHost.carbon(docs.toString());
    }

    /** Launches MainActivity and waits for its home screen. */
    protected MainActivity launch() {
        activity = AppHost.launch((String) null);
        // The assertion inside waitFor fails with "timed out" if the container never holds a
        // MainFragment.
        waitFor(() -> screen() instanceof MainFragment);
        return activity;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected static void idle() {
        // Moves the main looper's clock forward by 100 ms and runs every task that falls due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", AppHost.idleUntil(condition));
    }

    protected static String html(WebView webView) {
        // Gives "" when the WebView has had no loadDataWithBaseURL call.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The HTML that ArticleFragment.addArticleHTML last appended (URL-encoded, then base64). */
    protected static String appended(WebView webView) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Captures the payload of the first atob("...") call in the last script that was run; a
        // null script, or a script with no such call, yields "".
        Matcher m = Pattern.compile("atob\\(\"([^\"]+)\"\\)").matcher(js == null ? "" : js);
        try {
            // Reverses the page's encoding in this order: base64 to bytes, bytes to a UTF-8
            // string, then URL-decoding, which also turns '+' into a space.
            return m.find() ? URLDecoder.decode(new String(Base64.getDecoder().decode(m.group(1)), "UTF-8"), "UTF-8") : "";
        } catch (Exception e) {
            // Malformed base64 or escapes, and the checked charset exception, are rethrown
            // unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the standard message view; "" results when there is no dialog or the dialog lacks
        // that view.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
