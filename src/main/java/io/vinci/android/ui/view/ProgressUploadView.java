/*
 * Shows an upload progress overlay: a masked image that steps through twelve frames in a loop,
 * plus magic, title and subtitle text over an optional blurred background. init inflates the
 * layout and builds one reusable cycle animator. start resets the frame state and posts cycleTask,
 * which starts that animator. Each of the twelve steps runs a frame transition and a frame
 * translation on the progress image for 200 ms, so one cycle takes 2.4 s, and the animator's end
 * listener starts it again while running is true. stop clears running before cancelling, so the
 * loop ends.
 */
package io.vinci.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.drawable.ScalingUtils;

import io.vinci.android.R;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.postprocessor.BlurPostprocessor;
import io.vinci.android.imageloader.view.VKImageView;

import java.io.File;

public class ProgressUploadView extends FrameLayout {

    /**
     * One instance is shared by all twelve transition animators.
     */
    private final FrameInterpolator interpolator = new FrameInterpolator();
    private FrescoMaskImageView progressImage;
    private VKImageView blurredBackground;

    private TextView magicTextView;

    private TextView titleView;
    private TextView subtitleView;

    /**
     * Built once in init and restarted for each loop rather than rebuilt.
     */
    private AnimatorSet cycleAnimator;

    /**
     * Makes repeated start calls no-ops and tells the cycle's end listener whether to loop again.
     */
    private boolean running;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public ProgressUploadView(Context context) {
        super(context);
        init();
    }

    public ProgressUploadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressUploadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private AnimatorSet createFrameAnimator(final int frame0, final int frame1) {
        AnimatorSet result = new AnimatorSet();

        // ObjectAnimator finds setFrameTransition and setFrameTranslation by these names, so those
        // float setters must exist on the image view.
        ObjectAnimator frameTransition = ObjectAnimator.ofFloat(progressImage, "frameTransition", 0, 1);
        frameTransition.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Set when each step begins, so every step in the shared cycle works on its own
                // frame pair starting from zero.
                progressImage.setFrame0(frame0);
                progressImage.setFrame1(frame1);

                progressImage.setFrameTransition(0);
                progressImage.setFrameTranslation(0);
            }
        });
        // The transition waits through most of the step, while the translation below runs linearly
        // for the whole 200 ms.
        frameTransition.setInterpolator(interpolator);
        frameTransition.setDuration(200);

        ObjectAnimator frameTranslation = ObjectAnimator.ofFloat(progressImage, "frameTranslation", 0, 1);
        frameTranslation.setInterpolator(new LinearInterpolator());
        frameTranslation.setDuration(200);

        result.playTogether(frameTransition, frameTranslation);
        return result;
    }

    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.shadow));

        LayoutInflater.from(getContext()).inflate(R.layout.view_progress_upload, this);

        magicTextView = findViewById(R.id.tv_magic);
        titleView = findViewById(R.id.tv_title);
        subtitleView = findViewById(R.id.tv_subtitle);

        progressImage = findViewById(R.id.iv_progress);
        blurredBackground = findViewById(R.id.iv_blurred_background);
        blurredBackground.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        cycleAnimator = createCycleAnimator();
    }

    private AnimatorSet createCycleAnimator() {
        final AnimatorSet result = new AnimatorSet();
        // The last step goes from 11 back to 0, so a restarted cycle continues from the frame the
        // previous one ended on.
        result.playSequentially(
                createFrameAnimator(0, 1),
                createFrameAnimator(1, 2),
                createFrameAnimator(2, 3),
                createFrameAnimator(3, 4),
                createFrameAnimator(4, 5),
                createFrameAnimator(5, 6),
                createFrameAnimator(6, 7),
                createFrameAnimator(7, 8),
                createFrameAnimator(8, 9),
                createFrameAnimator(9, 10),
                createFrameAnimator(10, 11),
                createFrameAnimator(11, 0)
        );

        // Loop the cycle while the view is running
        result.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (running) {
                    // cancel also reports an end to this listener, so running must already be
                    // false when stop cancels, or the loop would restart here.
                    result.start();
                }
            }
        });

        return result;
    }

    private void restartCycle() {
        stopCycle();

        // Posting with no delay defers the start to a later main-thread message, after the current
        // call returns.
        handler.postDelayed(cycleTask, 0);
    }

    private void stopCycle() {
        // The pending start is removed first, so a queued cycleTask cannot start the animator
        // after this stop.
        handler.removeCallbacks(cycleTask);
        if (cycleAnimator != null) {
            cycleAnimator.cancel();
            cycleAnimator.end();
        }
    }

    public void start() {
        if (running) {
            return;
        }

        running = true;

        // Puts the image back at its first step and undoes any alpha, rotation or scale set on it
        // elsewhere.
        progressImage.setFrame0(0);
        progressImage.setFrame1(1);

        progressImage.setFrameTransition(0);
        progressImage.setFrameTranslation(0);

        progressImage.setAlpha(1.0f);
        progressImage.setRotationY(0.0f);
        progressImage.setScaleX(1.0f);
        progressImage.setScaleY(1.0f);

        restartCycle();
    }

    public void setTitleAndSubtitle(String title, String subtitle) {
        // A null or empty title hides the view with GONE, so it takes no layout space; the
        // subtitle is handled the same way.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }

        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
        }
    }

    public void stop() {
        // Cleared before stopCycle; see the loop listener in createCycleAnimator.
        running = false;

        stopCycle();
    }

    public void setBlurBackground(Bitmap image) {
        // Shows the bitmap as given, without the blur postprocessor the file overload applies.
        blurredBackground.setImageBitmap(image);
    }

    public void setBlurBackground(File file) {
        // The file is loaded at SMALL size and blurred by the postprocessor.
        blurredBackground.setPostprocessor(new BlurPostprocessor());
        blurredBackground.setImageUri(Uri.fromFile(file), ImageSize.SMALL);
    }

    public void setMagicText(int textId) {
        String magicText = null;
        // A zero id clears the text instead of looking up a resource.
        if (textId != 0) {
            magicText = getResources().getString(textId);
        }
        magicTextView.setText(magicText);
    }

    public void setMagicText(String text) {
        magicTextView.setText(text);
    }

    public void setMaskResId(int mask) {
        progressImage.setMaskResId(mask);
    }

    public void setProgressVisible(boolean visible) {
        // INVISIBLE keeps the space of the text and image, so the layout does not shift.
        int state = visible ? View.VISIBLE : View.INVISIBLE;

        magicTextView.setVisibility(state);
        progressImage.setVisibility(state);
    }

    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            if (cycleAnimator != null) {
                cycleAnimator.start();
            }
        }
    };

    // Holds still for the first two thirds, then runs linearly to the end
    public class FrameInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            float start = 0.66f;
            if (input <= start) {
                return 0.0f;
            }

            // An input of 0.83 gives (0.83 - 0.66) / 0.34 = 0.5; over a 200 ms step the frame
            // holds for about 132 ms, then moves in the last 68 ms.
            return (input - start) / (1.0f - start);
        }

    }

}
