/*
 * Builds one DLFragment per ArticleSummary in the Widget given to setData, passing the image,
 * title and URL as fragment arguments. getCount returns 0 until setData has been called, but
 * getItem reads dlWidget without a null check, so setData must come first.
 */
package com.quarotor.branded.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quarotor.branded.DLFragment;
import com.quarotor.branded.helper.CarbonHelper;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.Widget;

public class DLPagerAdapter extends FragmentStatePagerAdapter {
    private Widget dlWidget;
    private String requestUrl;

    public DLPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setData(Widget dlWidget, String requestUrl){
        this.dlWidget = dlWidget;
        this.requestUrl = requestUrl;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new DLFragment();
        ArticleSummary articleSummary = dlWidget.getData().get(position);
        // A null summary still gives a fragment, just one with no arguments.
        if (articleSummary != null){
            Bundle args = new Bundle();
            args.putString("imageUrl", articleSummary.getThumbnail());
            args.putString("title",articleSummary.getTitle());
            args.putString("url",articleSummary.getUrl());
            // The YouTube id is added only when CarbonHelper reports the request URL as a video
            // page.
            if(CarbonHelper.isPageVideos(requestUrl))
                args.putString("youtubeId",articleSummary.getYoutubeId());

            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        if (dlWidget != null)
            return dlWidget.getData().size();
        else
            return 0;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager rebuild every fragment on notifyDataSetChanged, so new
        // data from setData shows up.
        return POSITION_NONE;
    }
}
