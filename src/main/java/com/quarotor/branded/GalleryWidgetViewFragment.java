/*
 * Shows one gallery photo as a page with its count, caption and an HTML title and description.
 * onCreateView reads the screen orientation and the "galleryPhoto", "count" and "fullScreenMode"
 * arguments, and from them decides whether the photo can be zoomed. Taps are sent to the parent
 * GalleryWidgetFragment's fullScreenMode(). loadData then animates the image to its target height
 * and only requests the image once that animation ends, so the request URL can carry the view's
 * size. Links tapped in the description are caught by webClient and handed to the dialer, an email
 * app or the app's deep-link handler.
 */
package com.quarotor.branded;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GalleryPhoto;

public class GalleryWidgetViewFragment extends Fragment {
    private View parentView;
    private TextView countTextView, captionTextView;
    /**
     * Set from the current configuration in onCreateView, then read by loadData to pick the image
     * height.
     */
    private boolean isLandscape = false;
    /**
     * Starts false and stays false when the "fullScreenMode" argument is missing; loadData uses it
     * both for sizing and for choosing the URL form.
     */
    private boolean fullScreenMode = false;
    /**
     * Derived in onCreateView and never changed afterwards, so the tap wiring chosen there holds
     * for the life of the view.
     */
    private boolean isZoomable = true;
    private RelativeLayout progressBarContainerView, imageFooterView;
    private PhotoView imageView;
    private WebView webView;
    private LayoutInflater inflater;

    private GalleryPhoto galleryPhoto;
    /**
     * Total photo count used as the denominator of the "Image X of Y" label; stays 0 if the
     * argument is absent.
     */
    private int count;
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);
        this.inflater = inflater;

        parentView = inflater.inflate(R.layout.fragment_gallery_widget_view, container, false);

        // Landscape clears fullScreenMode here, but the "fullScreenMode" argument is read
        // afterwards and still overrides it when present.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.isLandscape = true;
            this.fullScreenMode = false;
        } else {
            this.isLandscape = false;
        }

        Bundle extras = this.getArguments();
        if (extras != null) {
            if (extras.containsKey("galleryPhoto")) {
                this.galleryPhoto = (GalleryPhoto) extras.getSerializable("galleryPhoto");
            }

            if (extras.containsKey("count")) {
                this.count = extras.getInt("count");
            }

            if (extras.containsKey("fullScreenMode")) {
                this.fullScreenMode = extras.getBoolean("fullScreenMode");
            }
        }

        // Zoom is disabled only in portrait outside full screen; for example, portrait with
        // fullScreenMode true, or any landscape case, stays zoomable.
        if(!this.isLandscape && !this.fullScreenMode) {
            this.isZoomable = false;
        } else {
            this.isZoomable = true;
        }

        progressBarContainerView = parentView.findViewById(R.id.progressBarContainerView);

        imageView = parentView.findViewById(R.id.imageView);
        imageView.setZoomable(isZoomable);
        // Both branches call the parent's fullScreenMode(), so getParentFragment() must be a
        // GalleryWidgetFragment or the cast throws ClassCastException. The zoomable case uses
        // PhotoView's photo-tap callback; otherwise the progress container is made clickable
        // instead.
        if(isZoomable) {
            imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override public void onPhotoTap(ImageView view, float x, float y) {
                    GalleryWidgetFragment galleryWidgetFragment = (GalleryWidgetFragment) getParentFragment();
                    galleryWidgetFragment.fullScreenMode();
                }
            });
        } else {
            progressBarContainerView.setClickable(true);
            progressBarContainerView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    GalleryWidgetFragment galleryWidgetFragment = (GalleryWidgetFragment) getParentFragment();
                    galleryWidgetFragment.fullScreenMode();
                }
            });
        }

        imageFooterView = parentView.findViewById(R.id.imageFooterView);

        countTextView = parentView.findViewById(R.id.countTextView);
        captionTextView = parentView.findViewById(R.id.captionTextView);
        webView = parentView.findViewById(R.id.webView);
        // A transparent background lets the WebView show whatever is behind it.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // webClient is a field initialised when the fragment is constructed, so it is already set
        // by this point.
        webView.setWebViewClient(webClient);

        // Images are cached in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of
        // the 4 used by ARGB_8888.
        this.options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        // Runs last because it needs every view found above and options already built.
        loadData();

        return parentView;
    }

    /**
     * Sizes the image with a 200 ms height animation, builds the image URL when that animation
     * ends, then fills the count, caption and WebView. Everything after the animation block runs
     * right away, without waiting for the animation.
     */
    private void loadData() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the pixel width to dp; for example, 1080 px at density 3.0 gives 360 dp.
        float screenDpWidth = displayMetrics.widthPixels / getResources().getDisplayMetrics().density;

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if(params != null) {
            int imageHeight;

            // Full screen height when landscape or full screen, otherwise two thirds of the screen width
            if (this.isLandscape || this.fullScreenMode) {
                imageHeight = displayMetrics.heightPixels;
            } else {
                // Example: 360 dp wide gives (360 * 2) / 3 = 240 dp, which applyDimension turns
                // into 720 px at density 3.0. Both steps truncate to int.
                imageHeight = (int) ((screenDpWidth * 2) / 3);
                imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageHeight,  getResources().getDisplayMetrics());
            }

            // Animates from the current layout height to the target. Each frame writes the height
            // to the image and to the progress container, so the two stay the same height.
            ValueAnimator anim = ValueAnimator.ofInt(params.height, imageHeight);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.height = val;
                    imageView.setLayoutParams(layoutParams);
                    progressBarContainerView.setLayoutParams(layoutParams);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator e) {
                    // The URL is built only after the resize finishes, using the view's width and
                    // height at that moment.
                    String url;

                    // Height is added only when the photo's orientation and the mode differ. For
                    // example, a landscape photo outside full screen, or a portrait photo in full
                    // screen, sends both w and h; the other two cases send only w.
                    if((galleryPhoto.isLandscape() && !fullScreenMode) || (!galleryPhoto.isLandscape() && fullScreenMode)) {
                        url = galleryPhoto.getImageURL() + "?w=" + imageView.getWidth() + "&h=" + imageView.getHeight() + "&a=t&q=80&cc=000000";
                    } else {
                        url = galleryPhoto.getImageURL() + "?w=" + imageView.getWidth() + "&a=t&q=80&cc=000000";
                    }

                    ImageLoader.getInstance().displayImage(url, imageView, options);
                }
            });

            anim.setDuration(200);
            anim.start();
        }

        // getIndex() is zero-based, so index 0 with count 5 shows "Image 1 of 5".
        this.countTextView.setText("Image " + (this.galleryPhoto.getIndex() + 1) + " of " + this.count);

        // A null caption leaves the TextView with its layout text.
        if(this.galleryPhoto.getCaption() != null) {
            this.captionTextView.setText(this.galleryPhoto.getCaption());
        }

        String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'><style type='text/css'>a { color: #3b6489; text-decoration: none; } body { color: white; background: #111; font-family: \"Roboto\", \"Helvetica Neue\", Arial, Helvetica, Geneva, sans-serif; font-size: 85%; padding: 15px; }</style></head><body>";

        // When a title exists, the base HTML is rebuilt with an h2 heading appended. Otherwise the
        // page starts with just the styled body.
        if(galleryPhoto.getTitle() != null) {
            html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'><style type='text/css'>a { color: #3b6489; text-decoration: none; } body { color: white; background: #111; font-family: \"Roboto\", \"Helvetica Neue\", Arial, Helvetica, Geneva, sans-serif; font-size: 85%; padding: 15px; }</style></head><body>" + "<h2>" + galleryPhoto.getTitle() + "</h2>";
        }

        if(galleryPhoto.getDescription() != null) {
            // The description is appended as raw HTML, so its markup is rendered and any links in
            // it go through webClient.
            html += galleryPhoto.getDescription();
        }

        html += "</body></html>";

        // With a null base URL, link clicks in this content still reach shouldOverrideUrlLoading
        // below.
        this.webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf8", null);
    }

    private WebViewClient webClient = new WebViewClient() {
        // Overridden with an empty body, so per-resource loads trigger nothing here.
        @Override public void onLoadResource(WebView view, String url) { }
        // Every link is consumed here and never opens inside the WebView. "tel:" links open the
        // dialer, "mailto:" links open email (when the device has an app for it), and all others
        // go to the app's deep-link handler.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            } else if(url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            } else {
                // getActivity() is cast to MainActivity, so the fragment must be hosted by that
                // activity for this branch.
                Utility.deepLink(url, "", (MainActivity)getActivity(), null);
            }

            // Returning true tells the WebView the URL was handled, so it does not navigate away
            // from the description page.
            return true;
        }
    };
}
