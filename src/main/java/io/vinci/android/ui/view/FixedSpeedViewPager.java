/*
 * Scales the duration of a ViewPager's page animations. The constructor uses reflection to replace
 * the pager's private scroller with a DurationScroller that multiplies every requested duration by
 * a factor. setScrollDurationFactor then changes that factor on the same scroller, so later page
 * changes use it.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class FixedSpeedViewPager extends ViewPager {
	private DurationScroller scroller = null;

	public FixedSpeedViewPager(Context context) {
		super(context);
		initScroller();
	}

	// Swaps the pager's scroller for one whose scroll duration can be scaled
	private void initScroller() {
		try {
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Field sField = ViewPager.class.getDeclaredField("sInterpolator");
			sField.setAccessible(true);
			// The static interpolator is read with a null receiver and reused, so only the
			// duration changes and the easing curve stays the same. Any reflection failure is
			// swallowed.
			Interpolator sInterpolator = (Interpolator) sField.get(null);
			scroller = new DurationScroller(getContext(), sInterpolator);
			mScroller.set(this, scroller);
		} catch (Exception e) {}
	}


	public void setScrollDurationFactor(double factor) {
		scroller.setDurationFactor(factor);
	}

	public class DurationScroller extends Scroller {
		private double durationFactor = 1;

		public DurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}


		/**
		 * Set the factor by which the duration will change
		 */
		public void setDurationFactor(double factor) {
			durationFactor = factor;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// The scaled duration is truncated to int: 250 ms with factor 1.5 gives 375, and with
			// factor 0.3 gives 75.
			super.startScroll(
				startX, startY, dx, dy,
				(int) (duration * durationFactor)
			);
		}
	}
}
