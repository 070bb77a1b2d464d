/*
 * Makes smooth scrolls of a horizontal RecyclerView end with the target item centered. Each
 * smoothScrollToPosition call builds a fresh CenterSmoothScroller. That scroller uses reflection
 * to swap in a stronger deceleration curve and moves at a fixed per-pixel speed. It computes the
 * final horizontal offset from the target child's decorated bounds and margins, measured against
 * the center of the padded container.
 */
package io.vinci.android.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

public class CenterLayoutManager extends LinearLayoutManager {
	private final Context context;
	private RecyclerView recyclerView;

	public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		this.context = context;
	}

	private class CenterSmoothScroller extends LinearSmoothScroller {
		public CenterSmoothScroller(Context context) {
			super(context);
			initInterpolator();
		}

		private void initInterpolator() {
			try {
				// Puts a DecelerateInterpolator(3f) into mDecelerateInterpolator. Any failure is swallowed and
				// the scroller keeps what it had.
				Field mInterpolatorField = LinearSmoothScroller.class.getDeclaredField("mDecelerateInterpolator");
				mInterpolatorField.setAccessible(true);
				mInterpolatorField.set(CenterSmoothScroller.this, new DecelerateInterpolator(3f));
			} catch (Exception e) {}
		}

		@Override
		protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
			// The result is milliseconds per pixel. At 480 dpi this is 0.3125, so a 960 px scroll
			// takes 300 ms; higher density lowers the per-pixel time so the physical speed stays
			// the same.
			return 150f / displayMetrics.densityDpi;
		}

		// Distance that puts the child's center on the container's center
		@Override
		public int calculateDxToMakeVisible(View view, int snapPreference) {
			RecyclerView.LayoutManager layoutManager = getLayoutManager();
			// Returns 0 for a vertical layout, which leaves alignment to the inherited vertical
			// calculation.
			if (layoutManager == null || !layoutManager.canScrollHorizontally()) return 0;

			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
			final int childStart = layoutManager.getDecoratedLeft(view) - lp.leftMargin;
			final int childEnd = layoutManager.getDecoratedRight(view) + lp.rightMargin;
			final int containerStart = layoutManager.getPaddingLeft();
			final int containerSize = layoutManager.getWidth() - containerStart - layoutManager.getPaddingRight();
			// With width 1080 and 20 px padding on each side, containerSize is 1040 and
			// containerCenter is 540. On odd sizes the integer division drops half a pixel.
			final int containerCenter = containerStart + containerSize / 2;

			// Midpoint of childStart and childEnd. With 100 and 300 this is 200, and the returned
			// distance is 516 - 200 = 316.
			final int childCenter = childStart + (childEnd - childStart) / 2;
			return containerCenter - childCenter;
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			// Delegates to the outer LinearLayoutManager, which knows the orientation and layout
			// direction that point the scroll toward the target.
			return CenterLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		}
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		this.recyclerView = recyclerView;
		// Uses the context captured in the constructor.
		LinearSmoothScroller smoothScroller = new CenterSmoothScroller(context);
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}
}
