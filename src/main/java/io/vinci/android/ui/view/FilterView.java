/*
 * Shows one filter thumbnail and its title in a list, and gives touch feedback. pressed() runs a
 * short shrink or grow animation on the image box and, while the item is not selected, applies the
 * selected look for the length of the press. setSelected() applies or clears that look until it is
 * called again. bind() clears the pressed flag, sets the title and tag, starts the thumbnail load
 * and chooses the selected state by comparing against the currently selected filter.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.vinci.android.Logger;
import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.api.model.VinciFilter;

public class FilterView extends FrameLayout {

    private TextView title;
    private ImageView image;

    private View imageBox;

    /**
     * isPressed stops repeated calls with the same value from restarting the animation. isSelected
     * stops press feedback from overwriting the selected styling.
     */
    private boolean isPressed;
    private boolean isSelected;
    private Animation currentAnimation;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        image = findViewById(R.id.filter_thumb);
        title = findViewById(R.id.title);
        imageBox = findViewById(R.id.imageBox);
    }

    public void pressed(boolean pressed) {
        super.setPressed(pressed);
        // Only a change of state animates; two pressed(true) calls in a row start a single shrink.
        if (isPressed != pressed) {
            isPressed = pressed;
            Logger.d("filter pressed: " + getTag());
            currentAnimation = createAnimation(pressed);
            startAnimation();

            // A selected item already shows bold highlight text and 8 elevation, so releasing a
            // press must not reset that styling.
            if (!isSelected) {
                title.setTypeface(null, pressed ? Typeface.BOLD : Typeface.NORMAL);
                title.setTextColor(getResources().getColor(pressed ?
                        R.color.text_color_selected : R.color.text_color));
                ViewCompat.setElevation(imageBox, pressed ? 8.0f : 0.0f);
            }
        }
    }

    private Animation createAnimation(boolean pressed) {

        Animation animation;

        if (pressed) {
            animation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            // fillAfter keeps the box at 0.9 scale after the 150 ms run, so it stays shrunk while
            // the finger is down. The release animation then grows it from 0.9 back to 1.0.
            animation.setFillAfter(true);
        } else {
            animation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setFillBefore(true);
        }

        animation.setDuration(150);
        return animation;
    }

    private void startAnimation() {
        imageBox.startAnimation(currentAnimation);
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
        title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextColor(getResources().getColor(selected ?
                R.color.text_color_selected : R.color.text_color));

        ViewCompat.setElevation(imageBox, selected ? 8.0f : 0.0f);
    }

    public void bind(VinciFilter filter, VinciFilter selectedFilter, int pos) {
        Logger.d("bind #" + filter.getId() + " at position: " + pos);
        // Views are recycled, so a pressed state left from a previous item is cleared here.
        // Otherwise the next pressed(true) would match the stale value and be ignored.
        isPressed = false;
        title.setText(filter.getName());
        // The adapter position is stored as the tag, which pressed() writes to the log.
        setTag(pos);
        loadImage(filter, selectedFilter);
    }

    private void loadImage(VinciFilter filter, VinciFilter selectedFilter) {
        Picasso.with(VinciApp.getInstance())
                .load(filter.getFile())
                .into(image);

        // The selected state is set in both branches because a recycled view may still carry the
        // previous item's selection.
        if(selectedFilter != null && (selectedFilter).equals(filter)) {
            if(selectedFilter.equals(filter)) {
                setSelected(true);
            }
        } else {
            setSelected(false);
        }
    }
}
