/*
 * Configures VerticalFragment as a non-home category list. onCreateView copies the request URL and
 * title from the arguments and sets the ad path suffix before the parent builds the view. onResume
 * reports the screen to both analytics calls, classed as a video screen when CarbonHelper
 * recognises the URL as a videos page and as an archive screen otherwise.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.CarbonHelper;

public class CategoryFragment extends VerticalFragment {

    private static final String analyticsCategoryScreenClass = "Category Screen";
    private static final String analyticsVideosScreenClass = "Featured Videos Screen";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These fields must be set before super.onCreateView, which reads them while building the
        // view and ad path.
        isHome = false;
        dfpPathSuffix = "categories";
        Bundle arguments = getArguments();
        // Without arguments, requestUrl and title keep whatever values they already held.
        if (arguments != null) {
            this.requestUrl = arguments.getString("requestURLString", null);
            this.title = arguments.getString("title", null);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        if (CarbonHelper.isPageVideos(this.requestUrl)) {
            Analytics.getInstance(this.getActivity()).trackScreenWithName(analyticsVideosScreenClass, null);
            Analytics.getInstance(this.getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.VIDEO, analyticsVideosScreenClass, requestUrl, null, null, this.getActivity());
        } else {
            Analytics.getInstance(this.getActivity()).trackScreenWithName(analyticsCategoryScreenClass, null);
            Analytics.getInstance(this.getActivity()).trackFirebaseScreenViewedEvent(Analytics.ScreenType.ARCHIVE, analyticsCategoryScreenClass, requestUrl, null, null, this.getActivity());
        }
        super.onResume();
    }

    /**
     * The empty body has no super call, so the parent's onViewCreated logic does not run for
     * category screens.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }
}
