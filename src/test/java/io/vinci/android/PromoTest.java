/*
 * Robolectric tests of the promo dialog that appears over the camera screen once the catalogue is
 * loaded. Each test opens the camera through openCamera, waits, then takes the latest dialog from
 * ShadowDialog. The tests find the dialog's pager with findPager and click views on its current
 * page. The first test checks the three pages in order: the page counter, the page-two map that
 * starts a geo intent, and the last button that opens the server's /promo page and closes the
 * dialog. It then checks that a second launch shows nothing. The other tests cover the close
 * controls and a promo whose opts are cleared.
 */
package io.vinci.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.vinci.android.ui.dialog.PromoDialog;
import io.vinci.android.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    /**
     * Depth-first search of the view tree, visiting children in index order and returning the
     * first ViewPager found. A view that is neither a pager nor a ViewGroup ends its branch with
     * null.
     */
    static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = findPager(((android.view.ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    /** The camera screen, once the catalogue with its promo has arrived. */
    static MainActivity openCamera() {
        Device.catalogue();
        return CameraScreenTest.openCamera(1);
    }

    @Test
    public void promoShowsOnceWithItsThreePages() {
        // The hit counter keeps counts from earlier requests in the same run, so the wait below
        // compares against this baseline rather than zero.
        int maps = Server.hits("/staticmap");
        MainActivity activity = openCamera();
        Device.idle(1600);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PromoDialog);
        assertTrue(dialog.isShowing());
        // The dialog has no direct handle on its pager, so it is found by walking the window's
        // decor view.
        ViewPager pager = findPager(dialog.getWindow().getDecorView());
        View first = ViewUtils.findCurrentPageView(pager);
        assertEquals("1 / 3", ((TextView) first.findViewById(R.id.tv_cnt)).getText().toString());
        assertEquals("Where?", ((TextView) first.findViewById(R.id.tv_button)).getText().toString());

        // The first page's button moves the pager to index 1, the page with the map.
        first.findViewById(R.id.tv_button).performClick();
        Device.idle(600);
        assertEquals(1, pager.getCurrentItem());
        View map = ViewUtils.findCurrentPageView(pager).findViewById(R.id.iv_map);
        // The map image on page two is requested from /staticmap; the tap waits until that request
        // has been counted.
        Device.until(() -> Server.hits("/staticmap") > maps);
        map.performClick();
        // The map tap starts an activity whose data URI begins with "geo:55.75".
        Intent geo = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(geo.getData().toString().startsWith("geo:55.75"));

        ViewUtils.findCurrentPageView(pager).findViewById(R.id.tv_button).performClick();
        Device.idle(600);
        assertEquals(2, pager.getCurrentItem());
        // On the last page, index 2, the button starts a view of the server's /promo URL and
        // dismisses the dialog.
        ViewUtils.findCurrentPageView(pager).findViewById(R.id.tv_button).performClick();
        Intent site = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Server.start().url() + "/promo", site.getDataString());
        assertFalse(dialog.isShowing());

        // the next launch shows nothing
        ShadowDialog.reset();
        openCamera();
        Device.idle(1600);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void closeAndATapOutsideTheSlideCloseIt() {
        openCamera();
        Device.idle(1600);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View first = ViewUtils.findCurrentPageView(findPager(dialog.getWindow().getDecorView()));
        // performClick runs only the clicked view's own listener, so this checks that the text has
        // no closing listener while the page view itself does.
        first.findViewById(R.id.tv_text).performClick();
        assertTrue(dialog.isShowing());
        first.performClick();
        assertFalse(dialog.isShowing());

        // The same dialog is shown again so the close icon is tested separately; `first` still
        // refers to the page view inside it.
        dialog.show();
        first.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anInvalidPromoIsNotShown() {
        Device.catalogue();
        // Clearing the promo's opts after the catalogue has loaded gives a promo that the camera
        // screen must not show.
        AppServices.getFilterRepository().getPromo().setOpts(null);
        CameraScreenTest.openCamera(1);
        Device.idle(1600);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
