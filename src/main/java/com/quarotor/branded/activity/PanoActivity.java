package com.quarotor.branded.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.R;

/**
 * Shows the panorama of the "imageURL" extra. A plain ImageView stands in for the panorama viewer.
 */
public class PanoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pano);

        ImageView imageView = findViewById(R.id.imageView);

        String imageURL = getIntent().getStringExtra("imageURL");
        // Without the extra, no load starts and the ImageView keeps what the layout gives it.
        if (imageURL != null) {
            ImageLoader.getInstance().displayImage(imageURL, imageView);
        }
    }
}
