/*
 * A ViewPager measured to the parent height minus the picker tab height, with a very small touch
 * slop and a shadow strip drawn over its top edge. Both constructors run init. init lowers the
 * private touch slop by reflection, failing with a RuntimeException if the field is absent, and
 * loads the shadow drawable. onSizeChanged sizes that drawable, and draw paints it after the
 * pages.
 */
package io.vinci.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import io.vinci.android.R;
import io.vinci.android.util.DisplayUtils;

import java.lang.reflect.Field;

public class ContentViewPager extends ViewPager {
	private final int shadowHeight = DisplayUtils.dpToPx(4);
	private Drawable shadowDrawable;
	private boolean touchEnabled = true;
	private boolean scrollEnabled = false;
	private static Field touchSlopField;

	public ContentViewPager(Context context) {
		super(context);
		init();
	}

	public ContentViewPager(Context context, AttributeSet ats) {
		super(context, ats);
		init();
	}

	private void init() {
		// Lowers the pager's touch slop through reflection
		try {
			touchSlopField = ViewPager.class.getDeclaredField("mTouchSlop");
			touchSlopField.setAccessible(true);
			// A 1 dp slop makes a horizontal drag start paging after very little finger movement.
			touchSlopField.setInt(this, DisplayUtils.dpToPx(1));
		} catch (Exception e) {
			throw new RuntimeException("mTouchSlop field not found");
		}

		shadowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bg_picker_header_shadow);
		shadowDrawable.setCallback(this);
		// Clears the skip-draw flag so this draw override runs, instead of only dispatching to
		// children.
		setWillNotDraw(false);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// While scrollEnabled is false, nested views are never reported as horizontally
		// scrollable, so the pager takes horizontal drags that start over them.
		return scrollEnabled && super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.save();
		// Pages sit side by side and are shown by scrolling, so shifting by getScrollX keeps the
		// shadow fixed over the visible page.
		canvas.translate(getScrollX(), 0);
		if (shadowDrawable != null) shadowDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With touchEnabled false the pager neither intercepts nor handles touches.
		return touchEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A 1200 px height spec minus a 144 px tab dimension makes the pager exactly 1056 px tall,
		// whatever the incoming mode.
		super.onMeasure(
			widthMeasureSpec,
			View.MeasureSpec.makeMeasureSpec(
				(int) (View.MeasureSpec.getSize(heightMeasureSpec) - getResources().getDimension(R.dimen.picker_tabs)),
				View.MeasureSpec.EXACTLY
			)
		);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (shadowDrawable != null) shadowDrawable.setBounds(0, getPaddingTop(), w, getPaddingTop() + shadowHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return touchEnabled && super.onTouchEvent(ev);
	}
}
