/*
 * Builds one pager page from its arguments: the image from imageUrl, the title, and a click
 * handler on the whole page. The click opens a YouTube watch URL when youtubeId is set; otherwise
 * it passes url and title to Utility.deepLink.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

// One page of a DL pager: the article's image and title; a tap opens it, or plays its video.
public class DLFragment extends BrandedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dl, container, false);
        final Bundle arguments = getArguments();
        // Without arguments the page stays blank and has no click handler.
        if (arguments == null) {
            return view;
        }
        ImageLoader.getInstance().displayImage(arguments.getString("imageUrl"), (ImageView) view.findViewById(R.id.imageView));
        ((TextView) view.findViewById(R.id.titleTextView)).setText(arguments.getString("title"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String youtubeId = arguments.getString("youtubeId");
                // A missing or empty id, such as "", falls through to the deep link.
                if (youtubeId != null && !youtubeId.isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + youtubeId)));
                } else {
                    // The host must be a MainActivity for this cast, and no Realm is passed along.
                    Utility.deepLink(arguments.getString("url"), arguments.getString("title"), (MainActivity) getActivity(), null);
                }
            }
        });
        return view;
    }
}
