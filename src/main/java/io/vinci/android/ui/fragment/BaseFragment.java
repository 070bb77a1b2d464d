/*
 * Base for screens that report to Google Analytics. The tracker is fetched in onCreate, and every
 * onResume sends a screen view under the name passed to the constructor. trackAction sends events
 * with an optional label.
 */
package io.vinci.android.ui.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.vinci.android.VinciApp;

public class BaseFragment extends Fragment {

    /**
     * Category names that subclasses pass as the first argument of trackAction.
     */
    public static final String GA_UI_CATEGORY = "ui_action";
    public static final String GA_SHARE_CATEGORY = "share";
    public static final String GA_PERMISSION_CATEGORY = "permission";

    protected String screenName;
    protected Tracker gaTracker;

    public BaseFragment(String screen) {
        screenName = screen;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gaTracker = VinciApp.getInstance().getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is set on the tracker before the hit, so this view is attributed to the
        // screen.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Uses gaTracker from onCreate, so it may only be called once the fragment has been created.
     */
    protected void trackAction(String category, String action) {
        gaTracker.send(new HitBuilders.EventBuilder().
                setCategory(category)
                .setAction(action)
                .build());
    }

    protected void trackAction(String category, String action, String label) {
        gaTracker.send(new HitBuilders.EventBuilder().
                setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
