/*
 * Wraps the material bottom sheet dialog so that each time it starts, its behaviour is set to skip
 * the collapsed state and jump to expanded.
 */
package io.vinci.android.ui.widget;

import android.app.Activity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet dialog that opens fully expanded.
 */
public class FullScreenBottomSheetDialog extends BottomSheetDialog {

    public FullScreenBottomSheetDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after super.onStart so it applies every time the dialog is shown, not only on
        // creation. With skipCollapsed, dragging the sheet down dismisses it rather than leaving
        // it at its peek height.
        getBehavior().setSkipCollapsed(true);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
