/*
 * Horizontal strip with a gallery-button header followed by device photos. init() asks the
 * MediaController singleton to load albums and registers a callback that pushes the all-photos
 * album into the adapter, which then rebinds the whole list. Adapter position 0 is the header: it
 * logs an analytics event and calls GalleryUtils.pickImage. Positions from 1 onward map to photo
 * index position - 1 and report taps through OnGalleryItemClickListener.
 */
package io.vinci.android.ui.view;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import io.vinci.android.Logger;
import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.media.GalleryUtils;
import io.vinci.android.media.MediaController;
import io.vinci.android.ui.activity.MainActivity;

import java.io.File;

public class HorizontalGalleryPreview extends RecyclerView {

    private LinearLayoutManager layoutManager;
    private GalleryAdapter galleryAdapter;
    private OnGalleryItemClickListener galleryItemClickListener;

    /**
     * Analytics tracker taken from the application instance, used by trackAction().
     */
    protected Tracker gaTracker;

    public HorizontalGalleryPreview(Context context) {
        super(context);
        init();
    }

    public HorizontalGalleryPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalGalleryPreview(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHasFixedSize(true);

        gaTracker = VinciApp.getInstance().getDefaultTracker();

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        setItemAnimator(new DefaultItemAnimator());

        // Starts with no album, so the strip shows no items at all, not even the header, until the
        // loader callback delivers one.
        galleryAdapter = new GalleryAdapter(null);

        MediaController.getInstance().loadGalleryPhotosAlbums();
        // Each delivered album replaces the adapter's data and triggers a full rebind.
        MediaController.getInstance().setOnPhotoLoader(new MediaController.OnPhotoLoader() {
            @Override
            public void onPhotosLoaded(MediaController.AlbumEntry allPhotosAlbumEntry) {
                galleryAdapter.update(allPhotosAlbumEntry);
            }
        });

        setAdapter(galleryAdapter);
    }

    public void setGalleryItemClickListener(OnGalleryItemClickListener galleryItemClickListener) {
        this.galleryItemClickListener = galleryItemClickListener;
    }

    class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Differs from the default view type 0 returned by RecyclerView.Adapter.getItemViewType,
         * which all photo cells use.
         */
        private final int HEADER_VIEW = 1;
        private MediaController.AlbumEntry albumEntry;

        GalleryAdapter(MediaController.AlbumEntry albumEntry) {
            this.albumEntry = albumEntry;
        }

        public void update(MediaController.AlbumEntry albumEntry) {
            this.albumEntry = albumEntry;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            if(viewType == HEADER_VIEW) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_gallery_header, parent, false);
                holder = new HeaderViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_gallery_preview_horizontal, parent, false);
                holder = new PhotoCell(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if(holder instanceof PhotoCell) {
                PhotoCell vh = (PhotoCell) holder;
                // Offset by one because position 0 holds the header; position 3 shows photos[2].
                final MediaController.PhotoEntry photoEntry = albumEntry.photos.get(position - 1);
                vh.setPhotoEntry(photoEntry);
            } else if(holder instanceof HeaderViewHolder) {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.onBindView();
            }

        }

        @Override
        public int getItemCount() {
            // A null album gives 0 items and an empty album gives 1 (header only). n photos give n
            // + 1 items, so 5 photos give 6 rows.
            return albumEntry == null ? 0 : (albumEntry.photos.isEmpty()) ? 1 : albumEntry.photos.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0) {
                return HEADER_VIEW;
            }
            return super.getItemViewType(position);
        }

        class PhotoCell extends RecyclerView.ViewHolder {
            ImageView image;
            View imageBox;

            public PhotoCell(View v) {
                super(v);
                image = v.findViewById(R.id.gallery_thumb);
                imageBox = v.findViewById(R.id.imageBox);
            }

            public void setPhotoEntry(final MediaController.PhotoEntry photoEntry) {

                // A thumbnail file is drawn as is, apart from rotation. Otherwise the full image
                // is fitted and centre-cropped, so it is decoded down to the cell's size.
                if(photoEntry.thumbPath != null) {
                    //Load thumbnail
                    Picasso.with(VinciApp.getInstance())
                            .load(new File(photoEntry.thumbPath))
                            .rotate(photoEntry.orientation)
                            .into(image);
                } else {
                    //Load img
                    Picasso.with(VinciApp.getInstance())
                            .load(new File(photoEntry.path))
                            .fit()
                            .centerCrop()
                            .rotate(photoEntry.orientation)
                            .into(image);
                }

                imageBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(galleryItemClickListener != null) {
                            // Reports the full image path even when a thumbnail was shown,
                            // together with the ImageView that was tapped.
                            galleryItemClickListener.onItemClicked(image, photoEntry.path);
                        }
                    }
                });
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            View gallery;

            public HeaderViewHolder(View v) {
                super(v);
                gallery = v.findViewById(R.id.galleryButton);
            }

            public void onBindView() {
                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackAction("ui_action", "open_gallery");
                        Logger.d("Gallery button clicked");
                        // The cast requires the strip to sit in an Activity context; any other
                        // context throws ClassCastException here.
                        GalleryUtils.pickImage((Activity) v.getContext(), MainActivity.PICK_IMAGE_REQUEST);
                    }
                });
            }
        }
    }

    /**
     * Sends one event hit with the given category and action. The header passes ui_action and
     * open_gallery.
     */
    protected void trackAction(String category, String action) {
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    public interface OnGalleryItemClickListener {
        void onItemClicked(View image, String path);
    }
}
