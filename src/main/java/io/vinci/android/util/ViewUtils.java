/*
 * Two view helpers that share static state. findCurrentPageView finds the ViewPager child showing
 * the current item by reading each child's private layout position through reflection; the Field
 * is cached after the first lookup. setVisibilityAnimated fades a view in or out by animating
 * alpha. It keeps one running animator per view in runningAnimators and tags a view whose fade-out
 * is in progress, so that view already counts as hidden.
 */
package io.vinci.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import io.vinci.android.R;

import java.lang.reflect.Field;
import java.util.HashMap;

public class ViewUtils {

    /**
     * Holds each view and its animator until the animation ends or is replaced by a newer call.
     */
    private static HashMap<View, ObjectAnimator> runningAnimators = new HashMap<>();

    // finds the child view that shows the pager's current item, reading each child's position via reflection
    public static View findCurrentPageView(ViewPager pager) {
        // Returns null when there is no adapter, when the adapter has no pages, or when the pager
        // has no children.
        if (pager.getAdapter() == null || pager.getAdapter().getCount() == 0 || pager.getChildCount() == 0) {
            return null;
        }

        // The Field is looked up once and reused; if it cannot be found, a RuntimeException is
        // thrown instead of returning null.
        if (positionField == null) {
            try {
                positionField = ViewPager.LayoutParams.class.getDeclaredField("position");
                positionField.setAccessible(true);
            } catch (Exception e) {
                throw new RuntimeException("position field not found");
            }
        }

        int curPosition = pager.getCurrentItem();
        // Children are checked one by one against the current item; decor children have no page
        // position and are skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i);
            ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) view.getLayoutParams();
            if (layoutParams.isDecor) {
                continue;
            }

            int position;
            try {
                // Any failure reading the field ends the search with null, and the remaining
                // children are not tried.
                position = positionField.getInt(layoutParams);
                if (position == curPosition) {
                    return view;
                }
            } catch (Exception ignore) {
                return null;
            }
        }

        return null;
    }

    public static void setVisibilityAnimated(final View view, final int visibility, long animDuration) {
        final boolean wantVisible = visibility == View.VISIBLE;
        // During a fade-out the view is still VISIBLE but carries the tag, so it counts as hidden.
        // A show request can therefore interrupt the fade-out, while a repeated hide request
        // returns here.
        final boolean isVisible = view.getVisibility() == View.VISIBLE &&
                view.getTag(R.id.tag_visibility_anim) == null;
        if (wantVisible == isVisible) {
            return;
        }

        // Cancelling fires the old animator's cancel and end callbacks. A cancelled fade-out only
        // clears its tag, leaving alpha where it stopped, and the fade-in below starts from there.
        if (runningAnimators.containsKey(view)) {
            runningAnimators.get(view).cancel();
            runningAnimators.remove(view);
        }
        ObjectAnimator anim;
        if (wantVisible) {
            // Starts from the current alpha when the view is partly faded, otherwise from 0. For
            // example, a fade-out cancelled at alpha 0.4 resumes from 0.4 to 1, while a hidden but
            // fully opaque view jumps to 0 first.
            anim = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha() < 1f ? view.getAlpha() : 0f, 1f);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visibility);
                    runningAnimators.remove(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setVisibility(visibility);
                }

                // The view is made visible as the fade begins so the alpha change can be seen. End
                // and cancel set it again, but only end removes the map entry.
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(visibility);
                }
            });
        } else {
            // Animates from the current alpha down to 0; visibility changes only after the fade
            // completes.
            anim = ObjectAnimator.ofFloat(view, "alpha", 0f);
            anim.addListener(new AnimatorListenerAdapter() {
                // Set on cancel so that onAnimationEnd, which the animator also calls after a
                // cancel, skips hiding the view.
                boolean cancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setTag(R.id.tag_visibility_anim, null);
                    runningAnimators.remove(view);
                    if (cancelled) {
                        return;
                    }
                    view.setVisibility(visibility);
                    // Alpha returns to 1 once the view is hidden, so a later plain
                    // setVisibility(VISIBLE) shows it opaque.
                    view.setAlpha(1f);
                }
            });
            // The tag marks the pending fade-out for the isVisible test above until onAnimationEnd
            // clears it.
            view.setTag(R.id.tag_visibility_anim, true);
        }
        anim.setDuration(animDuration);
        runningAnimators.put(view, anim);
        anim.start();
    }

    // private helpers

    private static Field positionField;

}
