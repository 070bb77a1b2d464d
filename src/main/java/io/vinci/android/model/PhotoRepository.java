package io.vinci.android.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.filter.FilterProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The device's photos from the media store, newest first, in pages: all photos, then one page per
 * album. They load off the main thread when a callback is set, and the callback gets them on the
 * main thread.
 */
public class PhotoRepository {

    public interface PhotoListCallback {
        void onPagesLoaded(ArrayList<PhotoPage> pages);
    }

    private static ArrayList<PhotoPage> pages;
    private static PhotoListCallback callback;
    private static boolean loading;

    /** The pages loaded last; null until the first load ends. */
    public static ArrayList<PhotoPage> getPages() {
        return pages;
    }

    public static void setPagesCallback(PhotoListCallback pagesCallback) {
        callback = pagesCallback;
        if (loading) {
            return;
        }
        loading = true;
        new BackgroundTask<Void, Void, ArrayList<PhotoPage>>() {
            @Override
            protected ArrayList<PhotoPage> doInBackground(Void... params) {
                return queryPages();
            }

            @Override
            protected void onPostExecute(ArrayList<PhotoPage> loaded) {
                loading = false;
                pages = loaded;
                if (callback != null) {
                    callback.onPagesLoaded(loaded);
                }
            }
        }.execute();
    }

    private static ArrayList<PhotoPage> queryPages() {
        PhotoPage all = new PhotoPage(VinciApp.getInstance().getString(R.string.all_photos));
        LinkedHashMap<String, PhotoPage> albums = new LinkedHashMap<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        ContentResolver resolver = VinciApp.getInstance().getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String data = cursor.getString(1);
                if (TextUtils.isEmpty(data)) {
                    continue;
                }
                ImageEntry entry = new ImageEntry(cursor.getInt(0), Uri.fromFile(new File(data)), cursor.getInt(2), cursor.getLong(3));
                all.getEntries().add(entry);
                String album = cursor.getString(4);
                if (!TextUtils.isEmpty(album)) {
                    if (!albums.containsKey(album)) {
                        albums.put(album, new PhotoPage(album));
                    }
                    albums.get(album).getEntries().add(entry);
                }
            }
        } catch (Exception e) {
            // no permission or no media store: no photos to show
        }
        ArrayList<PhotoPage> result = new ArrayList<>();
        result.add(all);
        result.addAll(albums.values());
        return result;
    }

    /**
     * Copies a shared picture into the file off the main thread, then runs the callback on the
     * main thread, whether the copy worked or not.
     */
    public static void loadPhoto(final Uri uri, final File file, final Runnable callback) {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try (InputStream in = VinciApp.getInstance().getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    FilterProcessor.copyStream(in, out);
                } catch (Exception e) {
                    file.delete();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback.run();
            }
        }.execute();
    }
}
