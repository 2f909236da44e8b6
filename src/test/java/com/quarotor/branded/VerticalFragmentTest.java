/*
 * Each test launches MainActivity with or without a start link and drives the visible fragment. It
 * clicks views or binds adapter rows directly, then calls AppHost.settle. It then checks which
 * fragment the container holds and that fragment's arguments, or the activity title, or the
 * intents the activity started. The helpers find a list row by type and title, read a deep-link
 * button's top icon, and press back. All data comes from the CarbonServer documents; one test
 * replaces the force-update document before launch.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.DeepLinkButton;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The home and category screens: widgets, DL pages, deep-link buttons and the forced update.
@RunWith(RobolectricTestRunner.class)
public class VerticalFragmentTest extends ScreenTestBase {

    /**
     * Scans the adapter linearly for the first item of the given type. When title is non-null, the
     * item must also be an ArticleSummary with that title, otherwise the cast fails. Returns -1
     * when nothing matches.
     */
    private static int row(ListView listView, Class<?> type, String title) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            if (type.isInstance(item) && (title == null || title.equals(((ArticleSummary) item).getTitle()))) {
                return i;
            }
        }
        return -1;
    }

    private static Drawable topIcon(RecyclerView.ViewHolder holder) {
        // Index 1 of getCompoundDrawables is the top drawable, in the order left, top, right,
        // bottom; it is null when the button has no top icon.
        return ((Button) holder.itemView.findViewById(R.id.deep_link_button)).getCompoundDrawables()[1];
    }

    private Fragment back() {
        activity.onBackPressed();
        // Settling before reading the container lets screen() report the result of the back press
        // rather than the screen that was left.
        AppHost.settle();
        return screen();
    }

    @Test
    public void homeShowsItsWidgetsAndEachTapReachesItsScreen() throws Exception {
        activity = AppHost.launch((String) null);
        // With the default documents, launching must not show any dialog, including the
        // forced-update prompt tested below.
        assertNull(ShadowDialog.getLatestDialog());
        String page = AppHost.screen(activity);
        assertTrue(page, page.contains("Latest News") && page.contains("More Local News") && page.contains("PODCASTS"));

        ViewPager pager = screen().getView().findViewById(R.id.dlPager);
        // The served home document yields two DL pages; page index 1 opens the second story.
        assertEquals(2, pager.getAdapter().getCount());
        ((DLFragment) pager.getAdapter().instantiateItem(pager, 1)).getView().performClick();
        AppHost.settle();
        // The opened screen carries its address in the requestURLString argument.
        assertEquals("http://www.theriver1005.com/news/second-story/", screen().getArguments().getString("requestURLString"));

        ListView listView = ((MainFragment) back()).listView;
        // Passing a null view and id 0 still fires the list's item-click listener for the row that
        // row() found by title.
        listView.performItemClick(null, row(listView, ArticleSummary.class, "First Story"), 0);
        AppHost.settle();
        assertTrue(screen() instanceof ArticleFragment);

        MainFragment home = (MainFragment) back();
        listView = home.listView;
        // The deep-link buttons are a RecyclerView held as a list item; a null title matches the
        // first RecyclerView row.
        RecyclerView buttons = (RecyclerView) listView.getAdapter().getItem(row(listView, RecyclerView.class, null));
        RecyclerView.ViewHolder holder = buttons.getAdapter().createViewHolder(buttons, 0);

        // A holder rebound while its remote icon loads keeps the icon of its new row.
        Realm realm = Realm.getDefaultInstance();
        // Points the first button's image at a bundled drawable, so the row-0 icon load gives the
        // loaded holder something to wait for.
        realm.where(DeepLinkButton.class).findAll().get(0).setImageUrl("android.resource://" + activity.getPackageName() + "/" + R.drawable.share_icon);
        realm.close();
        RecyclerView.ViewHolder loaded = buttons.getAdapter().createViewHolder(buttons, 0);
        // loaded keeps row 0. holder is bound to row 0 and then straight away to row 1, so its
        // row-0 icon load is still pending when it is rebound.
        buttons.getAdapter().bindViewHolder(loaded, 0);
        buttons.getAdapter().bindViewHolder(holder, 0);
        buttons.getAdapter().bindViewHolder(holder, 1);
        // Row 1's icon is captured right after rebinding; assertSame below checks that the late
        // row-0 icon did not replace it.
        Drawable podcasts = topIcon(holder);
        // A 27 dp top icon on loaded shows that the row-0 icon has been delivered.
        waitFor(() -> topIcon(loaded) != null && topIcon(loaded).getIntrinsicHeight() == Utility.pixelsFromDP(activity, 27));
        assertSame(podcasts, topIcon(holder));

        // Row 2's button leads to the News category.
        buttons.getAdapter().bindViewHolder(holder, 2);
        holder.itemView.findViewById(R.id.deep_link_button).performClick();
        AppHost.settle();
        assertTrue(screen() instanceof CategoryFragment);
        // Home is hidden under the category screen rather than removed.
        assertTrue(home.isHidden());
        assertEquals("News", activity.getTitle().toString());
    }

    @Test
    public void videoPageOpensItsVideo() throws Exception {
        activity = AppHost.launch("http://www.theriver1005.com/videos/");
        ViewPager pager = screen().getView().findViewById(R.id.dlPager);
        ((DLFragment) pager.getAdapter().instantiateItem(pager, 0)).getView().performClick();
        // Tapping the video page starts an activity whose data is the video's address, instead of
        // opening a fragment.
        assertEquals("https://www.youtube.com/watch?v=abc123XYZ", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedPageDownloadLeavesTheListEmpty() throws Exception {
        activity = AppHost.launch((String) null);
        Utility.closeScreenAndOpenCategoryScreen("http://www.theriver1005.com/category/missing/", activity);
        AppHost.settle();
        assertTrue(screen() instanceof CategoryFragment);
        // The server has no document for this category, so the screen is shown but its list never
        // receives an adapter.
        assertNull(((CategoryFragment) screen()).listView.getAdapter());
    }

    @Test
    public void newerVersionPromptsAndOpensTheStore() throws Exception {
        // Replaces the force-update document with a forced update to version 2.4.
        serveDocsWith("app/force-update.json", "{\"data\": {\"forceUpdate\": \"1\", \"version\": \"2.4\", \"minOSVersion\": \"21\"}}");

        activity = AppHost.launch("app://podcasts");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the prompt is up, the start link is stored under pendingDeepLinkURL, the key that
        // MainActivityTest shows a later launch follows and then removes.
        assertEquals("app://podcasts", activity.getSharedPreferences("com.quarotor.branded", 0).getString("pendingDeepLinkURL", null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Skips earlier started activities until the first ACTION_VIEW intent; the loop assumes
        // one exists.
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(activity).getNextStartedActivity();
        }
        // The store link uses the market: scheme with the package id.
        assertEquals("market://details?id=com.quarotor.theriver1005", store.getDataString());
    }
}
