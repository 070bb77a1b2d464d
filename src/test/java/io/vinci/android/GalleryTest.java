/*
 * Drives the newer gallery sheet, photo picker, filter screen and crop screen under Robolectric,
 * feeding them photos from an in-process media provider. photos() writes three JPEG files and
 * registers Photos under MediaStore.AUTHORITY with one row per file, so the media queries a test
 * makes return those rows. It must run before the camera screen opens. openPicker builds on
 * photos() to reach the picker with a chosen thumbnail, and two tests build on openPicker. Rows
 * and files are static and are rewritten by each photos() call, so a later call replaces earlier
 * data.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.vinci.android.ui.base.CameraScreen;
import io.vinci.android.ui.base.CropScreen;
import io.vinci.android.ui.base.FilterScreen;
import io.vinci.android.ui.base.PickerScreen;
import io.vinci.android.ui.widget.VkBottomSheetBehavior;
import io.vinci.android.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Puts photos made by the test into the device's photo store: three in two albums. */
    static File[] photos() throws Exception {
        // The three sizes differ in shape (landscape, portrait, square), so a photo's dimensions
        // identify it; b.jpg at 60 x 80 is the one the crop test expects turned.
        File[] files = {Device.jpegFile("a.jpg", Device.picture(80, 60)), Device.jpegFile("b.jpg", Device.picture(60, 80)),
                Device.jpegFile("c.jpg", Device.picture(70, 70))};
        // Each row's values follow the caller's projection: an id, the file path, an orientation,
        // a descending number (300, 200, 100) and an album name. Two rows share "Camera" and one
        // is "Trips"; b.jpg's orientation of 90 is what the filter and crop tests check later.
        Photos.rows = new Object[][]{{1, files[0].getAbsolutePath(), 0, 300L, "Camera"},
                {2, files[1].getAbsolutePath(), 90, 200L, "Trips"}, {3, files[2].getAbsolutePath(), 0, 100L, "Camera"}};
        // Registering under the media store's authority routes the app's queries there to Photos.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        return files;
    }

    /** The device's photo store, holding the rows the test gives it. */
    public static class Photos extends ContentProvider {
        /**
         * Static so that photos() and the empty-gallery check can swap rows before a screen
         * queries; an empty array makes every query return a cursor with no rows.
         */
        static Object[][] rows = new Object[0][];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query ignores the uri, selection, arguments and sort order and returns all
            // rows in array order. MatrixCursor.addRow throws IllegalArgumentException when a
            // row's length differs from the projection's column count, so with rows present the
            // caller must ask for exactly five columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the type lookup and write methods
            // below return null or 0 and change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static boolean draggable(VkBottomSheetBehavior behavior) {
        // Reads the behaviour's private "draggable" field through CameraScreenTest.field and
        // unboxes it to a boolean.
        return (Boolean) CameraScreenTest.field(behavior, "draggable");
    }

    static RecyclerView currentPage(MainActivity activity) {
        // Callers wait for the pager to be visible first, so that a current page exists whose
        // recycler can be looked up.
        View page = ViewUtils.findCurrentPageView((ViewPager) activity.findViewById(R.id.vp_photos));
        return page.findViewById(R.id.rv_recycler);
    }

    @Test
    public void sheetShowsThePhotosInPagesAndBackCollapsesIt() throws Exception {
        photos();
        MainActivity activity = CameraScreenTest.openCamera(1);
        Device.until(() -> activity.findViewById(R.id.vp_photos).getVisibility() == View.VISIBLE);
        TabLayout tabs = activity.findViewById(R.id.tl_photos);
        // The rows hold two album names, yet three tabs are expected, with "Trips" last at index
        // 2; the current page's grid lists all three photos.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Trips", tabs.getTabAt(2).getText().toString());
        VkBottomSheetBehavior sheet = VkBottomSheetBehavior.getBehavior(activity.findViewById(R.id.vp_photos));
        assertTrue(draggable(sheet));
        assertEquals(3, currentPage(activity).getAdapter().getItemCount());

        // State 3 is the expanded state, as the comment further down has it. Back must bring the
        // sheet to state 4 and leave the camera screen on top rather than closing anything.
        sheet.setState(3);
        Device.until(() -> sheet.getState() == 3);
        activity.onBackPressed();
        Device.until(() -> sheet.getState() == 4);
        assertTrue(Screens.top(activity) instanceof CameraScreen);

        // no taller than its peek, the sheet has nowhere to slide: it is expanded at once
        sheet.setPeekHeight(100000);
        // The layout pass applies the new peek height before the sheet is expanded again.
        activity.findViewById(R.id.vp_photos).requestLayout();
        Device.idle(100);
        sheet.setState(3);
        Device.until(() -> sheet.getState() == 3);

        // no photos: no pages to show, and the sheet stays put
        Photos.rows = new Object[0][];
        // A second camera opened after emptying the rows has nothing to page through.
        MainActivity empty = CameraScreenTest.openCamera(1);
        Device.idle(300);
        assertEquals(View.GONE, empty.findViewById(R.id.vp_photos).getVisibility());
        assertFalse(draggable(VkBottomSheetBehavior.getBehavior(empty.findViewById(R.id.vp_photos))));
    }

    /**
     * index picks the grid child to tap on the current page. With the rows' order, index 1 is
     * b.jpg, as the filter test confirms. The method waits for that many children to exist and for
     * the picker to be on top, then idles so the picker's views are laid out.
     */
    static MainActivity openPicker(int index) throws Exception {
        photos();
        MainActivity activity = CameraScreenTest.openCamera(1);
        Device.until(() -> activity.findViewById(R.id.vp_photos).getVisibility() == View.VISIBLE);
        RecyclerView grid = currentPage(activity);
        Device.until(() -> grid.getChildCount() > index);
        grid.getChildAt(index).performClick();
        Device.until(() -> Screens.top(activity) instanceof PickerScreen);
        Device.idle(300);
        return activity;
    }

    @Test
    public void thumbnailOpensThePickerWhosePagerAndStripFollowEachOther() throws Exception {
        MainActivity activity = openPicker(1);
        ViewPager pager = activity.findViewById(R.id.vp_preview);
        // The pager starts on the tapped photo's position, 1.
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2, false);
        Device.idle(100);
        RecyclerView strip = activity.findViewById(R.id.rv_previews);
        // Paging to 2 moves the strip adapter's private selectedPosition to 2, and tapping strip
        // item 0 moves the pager back to 0: each follows the other.
        assertEquals(2, CameraScreenTest.field(strip.getAdapter(), "selectedPosition"));

        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        Device.idle(100);
        assertEquals(0, pager.getCurrentItem());

        activity.onBackPressed();
        Device.idle(300);
        assertTrue(Screens.top(activity) instanceof CameraScreen);
    }

    @Test
    public void selectOpensTheFilterScreenAndCropDecodesTurned() throws Exception {
        MainActivity activity = openPicker(1);
        // tv_right selects the shown photo, and the filter screen receives b.jpg together with its
        // stored orientation of 90.
        activity.findViewById(R.id.tv_right).performClick();
        Device.until(() -> Screens.top(activity) instanceof FilterScreen);
        FilterScreen filter = (FilterScreen) Screens.top(activity);
        assertTrue(((File) CameraScreenTest.field(filter, "photo")).getName().equals("b.jpg"));
        assertEquals(90, CameraScreenTest.field(filter, "rotation"));

        activity.onBackPressed();
        Device.idle(300);
        // Back on the picker, iv_center opens the crop screen on the same photo.
        activity.findViewById(R.id.iv_center).performClick();
        Device.until(() -> Screens.top(activity) instanceof CropScreen);
        Bitmap cropped = (Bitmap) CameraScreenTest.field(Screens.top(activity), "bitmap");
        // b.jpg is 60 x 80 with orientation 90: decoded turned, 80 x 60
        assertEquals(80, cropped.getWidth());
        assertEquals(60, cropped.getHeight());
    }
}
