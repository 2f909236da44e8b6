/*
 * Shows gallery photos in a ViewPager, with one child fragment per photo, and toggles a
 * full-screen mode that hides the action bar. The photo list, the mode and the starting page come
 * from the arguments. Each page is built from the current list and mode, so a mode change makes
 * the adapter rebuild every page and then returns to the same photo. The action bar is shown again
 * when the view is destroyed.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarotor.branded.model.GalleryPhoto;

import java.util.ArrayList;

/**
 * The gallery screen: pages of GalleryWidgetViewFragment, one a photo. A page's tap calls
 * fullScreenMode(), which switches full-screen mode on and off.
 */
public class GalleryWidgetFragment extends Fragment {
    /**
     * An empty default means no argument yields a pager with zero pages.
     */
    private ArrayList<GalleryPhoto> galleryPhotos = new ArrayList<>();
    private boolean fullScreenMode = false;
    private int currentPage = 0;
    private ViewPager viewPager;
    private GalleryPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_gallery_widget, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("galleryPhotos")) {
                // The list is replaced only when the key exists; the stored value must be an
                // ArrayList of GalleryPhoto.
                galleryPhotos = (ArrayList<GalleryPhoto>) arguments.getSerializable("galleryPhotos");
            }
            fullScreenMode = arguments.getBoolean("fullScreenMode", false);
            currentPage = arguments.getInt("currentPage", 0);
        }

        viewPager = parentView.findViewById(R.id.viewPager);
        adapter = new GalleryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // ViewPager clamps the index to the page range, so a currentPage of 7 with 3 photos shows
        // the last one.
        viewPager.setCurrentItem(currentPage);

        showActionBar(!fullScreenMode);

        return parentView;
    }

    public void fullScreenMode() {
        fullScreenMode = !fullScreenMode;

        showActionBar(!fullScreenMode);

        // every page is built again with the new mode
        int page = viewPager.getCurrentItem();
        // Because getItemPosition returns POSITION_NONE, this drops every page, and getItem builds
        // each again with the new mode.
        adapter.notifyDataSetChanged();
        // Set again without animation so the user stays on the same photo after the rebuild.
        viewPager.setCurrentItem(page, false);
    }

    /**
     * Does nothing unless the host is an AppCompatActivity with a support action bar.
     */
    private void showActionBar(boolean show) {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                if (show) actionBar.show();
                else actionBar.hide();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restored so that the screen shown next does not keep a hidden action bar.
        showActionBar(true);
    }

    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        GalleryPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; its neighbours stay started but not resumed.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            GalleryWidgetViewFragment fragment = new GalleryWidgetViewFragment();
            Bundle args = new Bundle();
            args.putSerializable("galleryPhoto", galleryPhotos.get(position));
            // Each page gets the total count along with its photo and the current mode.
            args.putInt("count", galleryPhotos.size());
            args.putBoolean("fullScreenMode", fullScreenMode);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return galleryPhotos.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as stale on each notifyDataSetChanged, which the mode
            // toggle relies on.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
