/*
 * Text view that applies the Roboto Medium typeface from FontManager in every constructor, whether
 * it is built from code or inflated from XML.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import io.vinci.android.util.FontManager;

public class RobotoMediumTextView extends TextView {

    public RobotoMediumTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        // This runs after the super constructor, so it replaces any typeface set through XML
        // attributes.
        setTypeface(FontManager.getRobotoMedium());
    }

}
