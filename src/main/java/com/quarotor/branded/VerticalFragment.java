/*
 * Fetches requestUrl, stores its on-air info and widgets through CarbonHelper, and fills a
 * ViewPager and a list from them. A single Realm opened in onCreateView is shared by the parsing,
 * the deep-link buttons row and article taps, and it stays open until onDestroy. The list mixes
 * three kinds of row: bold title strings, ArticleSummary rows and a ready-made button view. A
 * custom adapter keeps that button view out of recycling. The three ad loads from the base class
 * start while the page request is still pending.
 */
package com.quarotor.branded;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.DLPagerAdapter;
import com.quarotor.branded.adapter.DeepLinkButtonsAdapter;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DeepLinkButton;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.model.Widget;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

// A page of widgets (home or category): titled article rows, DL pagers and the deep-link buttons,
// with the player bar and the page's ads.
public class VerticalFragment extends BrandedMobileAdFragment {

    /**
     * Set by whoever creates the fragment; the home page passes null to changeTitle, so the app
     * name is shown.
     */
    public boolean isHome = false;
    /**
     * Must be set before the view is created, since the request is built from it there.
     */
    public String requestUrl = "";
    public String title = null;

    private Realm realm;
    private ViewPager dlPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class does its setup first; the view it returns is discarded in favour of this
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_vertical, container, false);
        listView = view.findViewById(R.id.listView);
        // setupListenLive reads listenLiveView, so it must be assigned before either callback can
        // run.
        listenLiveView = view.findViewById(R.id.listenLiveView);
        dlPager = view.findViewById(R.id.dlPager);
        // Opened before the request is queued so that both callbacks and the ad loads can use it.
        realm = Realm.getDefaultInstance();

        VolleySingleton.getInstance(getActivity()).addToRequestQueue(new BrandedJsonObjectRequest(getActivity(), Request.Method.GET, requestUrl, null,
                response -> {
                    if (isAdded()) {
                        // Assigned first because setupListenLive decides the bar's visibility from
                        // onAirInfo.
                        onAirInfo = CarbonHelper.parseOnAirInfo(response, realm);
                        setupListenLive();
                        showWidgets(CarbonHelper.parsePage(response, realm));
                    }
                },
                error -> {
                    if (isAdded()) {
                        // onAirInfo is still null here, so setupListenLive sets onAir to false and
                        // hides the player bar.
                        setupListenLive();
                    }
                }));

        // One ad unit path serves all three ad loads.
        String adUnitID = Utility.buildDFPPath(dfpPathSuffix, getActivity());
        loadBottomBanner(adUnitID, view);
        loadMobilePrestitial(realm, adUnitID);
        loadAnchoredUnit(view, adUnitID);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle(isHome ? null : title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed here rather than with the view, because the button adapter's live results and the
        // click handler use this Realm.
        realm.close();
    }

    // The DL widget shows in the pager above the list; the list has a row per widget title,
    // article and buttons row, in the page's order.
    private void showWidgets(List<Widget> widgets) {
        final List<Object> rows = new ArrayList<>();
        for (Widget widget : widgets) {
            // Each DL widget replaces the pager's adapter, so if a page has several, the last one
            // is shown.
            if (widget.getType() == Widget.TYPE_DL) {
                DLPagerAdapter adapter = new DLPagerAdapter(getChildFragmentManager());
                adapter.setData(widget, requestUrl);
                // The adapter is filled before it is attached, so the pager reads its pages from
                // the new data.
                adapter.notifyDataSetChanged();
                dlPager.setAdapter(adapter);
                dlPager.setVisibility(View.VISIBLE);
            } else if (widget.getType() == Widget.TYPE_DEEP_LINK_BUTTONS) {
                // The button row is added as a View object, which the adapter returns as it is.
                rows.add(deepLinkButtons());
            } else {
                // A title row is added only when the title is visible and not empty; getTitle must
                // not return null.
                if (widget.isTitleVisible() && !widget.getTitle().isEmpty()) {
                    rows.add(widget.getTitle());
                }
                // The widget's items follow its title, and only its ArticleSummary items respond
                // to clicks.
                rows.addAll(widget.getData());
            }
        }
        listView.setAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public int getViewTypeCount() {
                // Type 0 covers every text row; the button view uses IGNORE_ITEM_VIEW_TYPE, so it
                // is never recycled into a text row, nor a text row into it.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // For rows ["Top", article, buttons view], this gives 0, 0 and
                // IGNORE_ITEM_VIEW_TYPE.
                return rows.get(position) instanceof View ? IGNORE_ITEM_VIEW_TYPE : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object row = rows.get(position);
                if (row instanceof View) {
                    return (View) row;
                }
                // The superclass fills the TextView with the row's toString(), which for a title
                // string is the title itself.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                if (row instanceof ArticleSummary) {
                    textView.setText(((ArticleSummary) row).getTitle());
                    // Reset to normal because a recycled view may come from a bold title row.
                    textView.setTypeface(null, Typeface.NORMAL);
                } else {
                    textView.setTypeface(null, Typeface.BOLD);
                }
                return textView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Title rows and the button row ignore clicks.
                if (rows.get(position) instanceof ArticleSummary) {
                    ArticleSummary article = (ArticleSummary) rows.get(position);
                    // The fragment's shared Realm is passed along with the article's URL and
                    // title.
                    Utility.deepLink(article.getUrl(), article.getTitle(), (MainActivity) getActivity(), realm);
                }
            }
        });
    }

    private View deepLinkButtons() {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets live results from the shared Realm, which must stay open while the row
        // is shown.
        recyclerView.setAdapter(new DeepLinkButtonsAdapter(getActivity(), realm.where(DeepLinkButton.class).findAll()));
        return recyclerView;
    }
}
