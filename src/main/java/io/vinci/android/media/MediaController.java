/*
 * One shared instance takes the first page from PhotoRepository, which queryPages always builds as
 * the all-photos page. It turns that page into an AlbumEntry of paths and EXIF orientations and
 * hands it to the registered OnPhotoLoader on the main thread.
 */
package io.vinci.android.media;

import io.vinci.android.model.ImageEntry;
import io.vinci.android.model.PhotoRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's photos for the older camera screen's strip: the "all photos" album of
 * PhotoRepository, newest first, delivered on the main thread.
 */
public class MediaController {
    private static final MediaController instance = new MediaController();

    public interface OnPhotoLoader {
        void onPhotosLoaded(AlbumEntry allPhotosAlbumEntry);
    }

    public static class AlbumEntry {
        public final List<PhotoEntry> photos = new ArrayList<>();
    }

    public static class PhotoEntry {
        public String thumbPath;
        public String path;
        public int orientation;
    }

    private OnPhotoLoader onPhotoLoader;

    public static MediaController getInstance() {
        return instance;
    }

    public void setOnPhotoLoader(OnPhotoLoader onPhotoLoader) {
        this.onPhotoLoader = onPhotoLoader;
    }

    public void loadGalleryPhotosAlbums() {
        // This replaces whatever callback PhotoRepository held. When a load is already running, no
        // new query starts, and the running one delivers to this callback.
        PhotoRepository.setPagesCallback(pages -> {
            AlbumEntry album = new AlbumEntry();
            for (ImageEntry entry : pages.get(0).getEntries()) {
                PhotoEntry photo = new PhotoEntry();
                photo.path = entry.path.getPath();
                photo.orientation = entry.exifOrientation;
                album.photos.add(photo);
            }
            // The loader is read when the pages arrive, so a loader set or cleared after this call
            // is the one that gets them.
            if (onPhotoLoader != null) {
                onPhotoLoader.onPhotosLoaded(album);
            }
        });
    }
}
