/*
 * Shows Realm-backed DeepLinkButton rows as buttons, each a quarter of the screen wide with an
 * icon above its text, and passes the button's URL to Utility.deepLink when tapped.
 * onBindViewHolder skips rows that are missing or no longer valid, then gets the icon from a
 * remote image through Glide or from a built-in drawable. The built-in drawable is keyed by the
 * image id, or by the title when there is no id. Each ViewHolder keeps its Glide target so that a
 * rebind can clear the previous load first. The whole item view can also report clicks to an
 * optional ItemClickListener.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.DeepLinkButton;

import io.realm.Realm;
import io.realm.RealmResults;

public class DeepLinkButtonsAdapter extends RecyclerView.Adapter<DeepLinkButtonsAdapter.ViewHolder> {

    /**
     * Live Realm results; setData swaps them without calling notifyDataSetChanged, so the list
     * only redraws once the caller notifies.
     */
    private RealmResults<DeepLinkButton> deepLinkButtons;
    private ItemClickListener mClickListener;
    private final Context mContext;

    // data is passed into the constructor
    public DeepLinkButtonsAdapter(Context context, RealmResults<DeepLinkButton> deepLinkButtons) {
        this.mContext = context;
        this.deepLinkButtons = deepLinkButtons;
    }

    /**
     * The new results replace the old ones by reference; the printout only logs them.
     */
    public void setData(RealmResults<DeepLinkButton> deepLinkButtons){
        this.deepLinkButtons = deepLinkButtons;
        System.out.println(deepLinkButtons);
    }

    // inflates the row layout from xml when needed
    @Override
    public DeepLinkButtonsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.widget_deep_link_buttons_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the button in each row
    @Override
    public void onBindViewHolder(final DeepLinkButtonsAdapter.ViewHolder holder, final int position) {
        // Guards against empty results; a null list never gets here because getItemCount returns 0
        // for it.
        if (deepLinkButtons.size() > 0) {
            if (deepLinkButtons.get(position) != null) {
                final DeepLinkButton deepLinkButton = deepLinkButtons.get(position);
                // isValid is false once the Realm object has been deleted or its Realm closed, and
                // reading such a row would throw.
                if (deepLinkButton != null && deepLinkButton.isValid()) {
                    if (holder.deepLinkButton != null) {
                        // getTitle must not be null here, since it is upper-cased without a check.
                        holder.deepLinkButton.setText(deepLinkButton.getTitle().toUpperCase());

                        // With an image id of "" and the title "News", the key falls back to
                        // "News".
                        String drawableKey = deepLinkButton.getImageId();
                        if (deepLinkButton.getImageId() == null || deepLinkButton.getImageId().isEmpty())
                            drawableKey = deepLinkButton.getTitle();

                        // A non-empty image URL loads a remote icon, scaled to 42.5 by 27 dp.
                        // Otherwise a built-in drawable is chosen by the key. getImageUrl must not
                        // be null here. A load still pending for the holder's last row is cancelled.
                        Glide.with(mContext).clear(holder.iconTarget);
                        if (!deepLinkButton.getImageUrl().isEmpty()) {
                            RequestOptions options = new RequestOptions().
                            timeout(Integer.parseInt(mContext.getString(R.string.default_image_cache)));
                            holder.iconTarget = Glide.with(mContext).
                                setDefaultRequestOptions(options).
                                asBitmap().
                                load(deepLinkButton.getImageUrl()).
                                into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // The false argument turns off bilinear filtering, and the
                                        // fixed width and height ignore the source aspect ratio.
                                        Bitmap bitmap = Bitmap.createScaledBitmap(resource, Utility.pixelsFromDP(mContext, 42.5f), Utility.pixelsFromDP(mContext, 27), false);
                                        BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                                        holder.deepLinkButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }
                                });
                        } else {
                            Drawable drawable = Utility.deepLinkButtonDrawableHomeForTitle(drawableKey, mContext);
                            holder.deepLinkButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                        }

                        // Every button is a quarter of the display width, e.g. a 1080 px screen
                        // gives 270 px buttons.
                        int width_in_pixels = mContext.getResources().getDisplayMetrics().widthPixels;
                        holder.deepLinkButton.getLayoutParams().width = width_in_pixels / 4;
                        holder.deepLinkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                System.out.println("DEEP LINK TAPPED: " + deepLinkButton.getUrl());
                                // A fresh Realm instance is opened for each tap and closed once
                                // deepLink returns.
                                Realm realm = Realm.getDefaultInstance();
                                // mContext is cast to MainActivity, so this adapter must be built
                                // with a MainActivity context or a tap throws ClassCastException.
                                Utility.deepLink(deepLinkButton.getUrl(), deepLinkButton.getTitle(), (MainActivity) mContext, realm);
                                realm.close();
                            }
                        });
                    }
                }
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (deepLinkButtons != null)
            return deepLinkButtons.size();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The row's button; it gets its own click listener in onBindViewHolder, so taps on it open
         * the deep link.
         */
        Button deepLinkButton;
        /**
         * The last Glide target used for this holder, kept so the next bind can clear it.
         */
        CustomTarget<Bitmap> iconTarget;

        ViewHolder(View itemView) {
            super(itemView);
            deepLinkButton = itemView.findViewById(R.id.deep_link_button);
            // Clicks on the item view outside the button go to mClickListener, if one is set.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
            // changing, and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Package-private, so only classes in this package can set the listener.
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
