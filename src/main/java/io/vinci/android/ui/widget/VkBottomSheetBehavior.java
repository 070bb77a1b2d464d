/*
 * Drives a CoordinatorLayout child as a bottom sheet that rests expanded, collapsed to a peek
 * height, or hidden below the parent, and reports state and slide progress to a
 * BottomSheetCallback. onLayoutChild computes the resting top offsets, creates the ViewDragHelper
 * and records the sheet and the first RecyclerView inside it; setState, touch handling and nested
 * scrolling all read those fields. Direct drags go through dragCallback. Scrolls of the inner list
 * move the sheet in onNestedPreScroll and are resolved in onStopNestedScroll. Animated moves to a
 * resting offset run through SettleRunnable and end in updateState.
 */
package io.vinci.android.ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.vinci.android.util.DisplayUtils;
import io.vinci.android.util.ViewUtils;

import java.lang.ref.WeakReference;

public class VkBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
	protected static class BottomSheetSavedState extends View.BaseSavedState {
		/**
		 * Raw anonymous Creator; createFromParcel and newArray forward to the typed helpers.
		 */
		public static final Parcelable.Creator<BottomSheetSavedState> CREATOR = new Parcelable.Creator() {
			public BottomSheetSavedState createInstance(Parcel in) {
				return new BottomSheetSavedState(in);
			}

			public BottomSheetSavedState[] newInstanceArray(int size) {
				return new BottomSheetSavedState[size];
			}

			@Override
			public Object createFromParcel(Parcel in) {
				return createInstance(in);
			}

			@Override
			public Object[] newArray(int size) {
				return newInstanceArray(size);
			}
		};
		final int state;

		public BottomSheetSavedState(Parcel source) {
			super(source);
			state = source.readInt();
		}

		public BottomSheetSavedState(Parcelable superState, int state) {
			super(superState);
			this.state = state;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(state);
		}
	}

	/**
	 * Advances a ViewDragHelper settle one animation frame at a time and reports targetState only
	 * when the helper stops settling.
	 */
	private class SettleRunnable implements Runnable {
		private final View view;
		private final int targetState;

		SettleRunnable(View view, int targetState) {
			this.view = view;
			this.targetState = targetState;
			// Despite the local name, this is the sheet from viewRef, so onSettleStart receives
			// the sheet as soon as the runnable is built.
			View scrollingChild = viewRef.get();
			if (scrollingChild != null && callback != null) {
				callback.onSettleStart(scrollingChild, targetState);
			}
		}

		@Override
		public void run() {
			if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
				ViewCompat.postOnAnimation(view, this);
			} else {
				updateState(targetState);
			}
		}
	}

	public abstract static class BottomSheetCallback {
		public abstract void onSettleStart(View bottomSheet, int newState);
		public abstract void onStateChanged(View bottomSheet, int newState);
		public abstract void onSlide(View bottomSheet, float slideOffset);
	}

	/**
	 * DRAGGING and SETTLING have the same values as ViewDragHelper's STATE_DRAGGING (1) and
	 * STATE_SETTLING (2), which onViewDragStateChanged relies on when it compares the helper's
	 * state.
	 */
	public static final int STATE_DRAGGING = 1;
	public static final int STATE_SETTLING = 2;
	public static final int STATE_EXPANDED = 3;
	public static final int STATE_COLLAPSED = 4;
	public static final int STATE_HIDDEN = 5;
	private boolean draggable = true;
	private BottomSheetCallback callback;
	private WeakReference<View> nestedScrollingChildRef;
	private WeakReference<V> viewRef;
	private ViewDragHelper viewDragHelper;
	private VelocityTracker velocityTracker;
	/**
	 * Holds the pointer of a down that landed on the inner list, otherwise INVALID_POINTER;
	 * tryCaptureView compares against it.
	 */
	private int activePointerId;
	private int initialY;
	private boolean ignoreTouchEvents;
	/**
	 * Resting tops of the sheet: expandedOffset when expanded, collapsedOffset when collapsed, and
	 * parentHeight when hidden.
	 */
	private int collapsedOffset;
	private int expandedOffset;
	private int peekHeight;
	private int parentHeight;
	private boolean hideable;
	private int state = STATE_COLLAPSED;
	private boolean touchingScrollChild;
	/**
	 * The dy of the latest nested pre-scroll, positive when the content moves up;
	 * onStopNestedScroll treats it as the final step.
	 */
	private int lastNestedDy;
	/**
	 * The last state other than dragging, which can also be SETTLING; it tells which resting state
	 * a drag began from.
	 */
	private int lastStableState = STATE_COLLAPSED;
	private boolean nestedScrolled;
	/**
	 * Set only by the attribute constructor; it caps the velocity read in getYVelocity.
	 */
	private float maximumFlingVelocity;

	public VkBottomSheetBehavior() {}

	public VkBottomSheetBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
		maximumFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
	}

	/**
	 * Example: clamp(1700, 400, 1600) gives 1600, and clamp(300, 400, 1600) gives 400.
	 */
	static int clamp(int value, int min, int max) {
		if (value < min) return min;
		else if (value > max) return max;
		else return value;
	}

	public static <V extends View> VkBottomSheetBehavior<V> getBehavior(V view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (!(params instanceof CoordinatorLayout.LayoutParams)) {
			throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
		} else {
			CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
			if (!(behavior instanceof VkBottomSheetBehavior)) {
				throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
			} else {
				return (VkBottomSheetBehavior) behavior;
			}
		}
	}

	/**
	 * Projects the top 0.1 s ahead at yvel and hides the sheet when that lands more than half a
	 * peek height from collapsedOffset. With collapsedOffset 1600, peekHeight 300, top 1650 and
	 * yvel 1500, newTop is 1800 and 200 / 300 ≈ 0.67, so the sheet hides. A sheet above the
	 * collapsed line is never hidden.
	 */
	private boolean shouldHide(View child, float yvel) {
		if (child.getTop() < collapsedOffset) return false;
		float newTop = child.getTop() + yvel * 0.1f;
		return Math.abs(newTop - collapsedOffset) / peekHeight > 0.5f;
	}

	/**
	 * Depth-first search for the first RecyclerView. For a ViewPager only the current page is
	 * searched, and a null page yields null because it matches no branch.
	 */
	private View findScrollingChild(View view) {
		if (view instanceof RecyclerView) return view;
		else if (view instanceof ViewPager) {
			View currentView = ViewUtils.findCurrentPageView((ViewPager) view);
			return findScrollingChild(currentView);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();

			for (int i = 0; i < count; ++i) {
				View scrollingChild = findScrollingChild(group.getChildAt(i));
				if (scrollingChild != null) return scrollingChild;
			}
		}

		return null;
	}

	private void resetTouch() {
		activePointerId = ViewDragHelper.INVALID_POINTER;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Returns pixels per second for activePointerId, capped at maximumFlingVelocity;
	 * velocityTracker must exist.
	 */
	private float getYVelocity() {
		velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
		return VelocityTrackerCompat.getYVelocity(velocityTracker, activePointerId);
	}

	private void updateState(int state) {
		// Repeated states are dropped, so the callback sees each change once.
		if (this.state == state) return;

		if (state != STATE_DRAGGING) lastStableState = state;
		this.state = state;

		View bottomSheet = viewRef.get();
		if (bottomSheet != null && callback != null) callback.onStateChanged(bottomSheet, state);
	}

	public final int getState() {
		return state;
	}

	public final void setPeekHeight(int peekHeight) {
		this.peekHeight = Math.max(0, peekHeight);
		// Uses parentHeight from the last layout: 1920 with peekHeight 300 gives 1620. The next
		// onLayoutChild recomputes collapsedOffset and keeps it no less than expandedOffset.
		collapsedOffset = parentHeight - peekHeight;
	}

	public void setBottomSheetCallback(BottomSheetCallback callback) {
		this.callback = callback;
	}

	public void setDraggable(boolean canDrag) {
		this.draggable = canDrag;
	}

	public final void setState(int state) {
		if (state == this.state) return;

		// Before the first layout only collapsed, expanded or, when hideable, hidden are stored,
		// and onLayoutChild applies them; any other value is ignored.
		if (viewRef == null) {
			if (state == STATE_COLLAPSED || state == STATE_EXPANDED || hideable && state == STATE_HIDDEN) {
				this.state = state;
			}

			return;
		}

		View bottomSheet = viewRef.get();
		if (bottomSheet == null) return;

		int top;
		if (state == STATE_COLLAPSED) {
			top = collapsedOffset;
		} else if (state == STATE_EXPANDED) {
			top = expandedOffset;
		} else {
			if (!hideable || state != STATE_HIDDEN) {
				// Any other value, including DRAGGING, SETTLING, or HIDDEN on a non-hideable
				// sheet, throws.
				throw new IllegalArgumentException("Illegal state argument: " + state);
			}

			top = parentHeight;
		}

		// Reported as settling before the animation. SettleRunnable reports the target state when
		// the animation ends, or it is reported at once when the sheet is already there.
		updateState(STATE_SETTLING);
		if (viewDragHelper.smoothSlideViewTo(bottomSheet, bottomSheet.getLeft(), top)) {
			ViewCompat.postOnAnimation(bottomSheet, new SettleRunnable(bottomSheet, state));
		} else {
			updateState(state);
		}

	}

	public void setHideable(boolean hideable) {
		this.hideable = hideable;
	}

	/**
	 * The offset is 1 at expandedOffset, 0 at collapsedOffset and negative below it. With
	 * collapsed 1600, expanded 400 and top 1000 it is 600 / 1200 = 0.5. With peekHeight 300 and
	 * top 1750 it is -150 / 300 = -0.5.
	 */
	public void dispatchOnSlide(int top) {
		if (viewRef == null) return;
		View bottomSheet = viewRef.get();
		if (bottomSheet != null && callback != null) {
			if (top > collapsedOffset) {
				callback.onSlide(bottomSheet, (float)(collapsedOffset - top) / peekHeight);
			} else {
				callback.onSlide(bottomSheet, (float)(collapsedOffset - top) / (collapsedOffset - expandedOffset));
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		// Any Throwable, such as one raised before onLayoutChild has set the refs or the helper,
		// falls back to the base behavior.
		try {
			if (!draggable) return false;
			else if (!child.isShown()) return false;
			else {
				int action = MotionEventCompat.getActionMasked(event);
				// A down starts a fresh gesture: the pointer is cleared and the velocity tracker
				// released, then re-obtained below.
				if (action == MotionEvent.ACTION_DOWN) resetTouch();

				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				}

				velocityTracker.addMovement(event);
				View scroll;
				int touchX;
				switch(action) {
					case MotionEvent.ACTION_DOWN:
						touchX = (int)event.getX();
						initialY = (int)event.getY();
						scroll = nestedScrollingChildRef.get();
						if (scroll != null && parent.isPointInChildBounds(scroll, touchX, initialY)) {
							activePointerId = event.getPointerId(event.getActionIndex());
							// Marks the gesture as begun on the list, so tryCaptureView refuses to
							// drag the sheet and the list scrolls instead.
							touchingScrollChild = true;
						}

						// A down that is neither on the list nor inside the sheet makes the rest
						// of the gesture ignored until up or cancel.
						ignoreTouchEvents = activePointerId == ViewDragHelper.INVALID_POINTER && !parent.isPointInChildBounds(child, touchX, initialY);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						touchingScrollChild = false;
						activePointerId = ViewDragHelper.INVALID_POINTER;
						if (ignoreTouchEvents) {
							ignoreTouchEvents = false;
							return false;
						}
				}

				// The helper intercepts once it sees a drag it may capture, which tryCaptureView
				// decides.
				if (!ignoreTouchEvents && viewDragHelper.shouldInterceptTouchEvent(event)) return true;

				scroll = nestedScrollingChildRef.get();
				// Steals a move that is outside the list and further than viewDragHelper.getTouchSlop() from
				// the down point.
				return action == MotionEvent.ACTION_MOVE
					&& scroll != null
					&& !ignoreTouchEvents
					&& state != STATE_DRAGGING
					&& !parent.isPointInChildBounds(scroll, (int) event.getX(), (int) event.getY())
					&& Math.abs(initialY - event.getY()) > viewDragHelper.getTouchSlop();
			}
		} catch (Throwable e) {
			return super.onInterceptTouchEvent(parent, child, event);
		}
	}

	@Override
	public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
		// During a drag or settle the parent layout is skipped and no offset is applied, so the
		// sheet stays where the gesture put it.
		if (state != STATE_DRAGGING && state != STATE_SETTLING) {
			if (ViewCompat.getFitsSystemWindows(parent) && !ViewCompat.getFitsSystemWindows(child)) {
				ViewCompat.setFitsSystemWindows(child, true);
			}

			parent.onLayoutChild(child, layoutDirection);
		}

		parentHeight = parent.getHeight();
		// With a 1920 px parent and a 1500 px sheet, expandedOffset is 420; with peekHeight 300,
		// collapsedOffset is 1620. A peekHeight of 1600 would give 320, which is raised to 420 so
		// collapsed is never above expanded.
		expandedOffset = Math.max(0, parent.getHeight() - child.getHeight());
		collapsedOffset = Math.max(parent.getHeight() - peekHeight, expandedOffset);
		// Shifts are relative to where the parent layout placed the sheet.
		if (state == STATE_EXPANDED) {
			ViewCompat.offsetTopAndBottom(child, expandedOffset);
		} else if (hideable && state == STATE_HIDDEN) {
			ViewCompat.offsetTopAndBottom(child, parentHeight);
		} else if (state == STATE_COLLAPSED) {
			ViewCompat.offsetTopAndBottom(child, collapsedOffset);
		}

		if (viewDragHelper == null) {
			// Created once and bound to the first parent passed in.
			viewDragHelper = ViewDragHelper.create(parent, dragCallback);
		}

		viewRef = new WeakReference(child);
		// Refreshed on every layout, so after a ViewPager page change the new page's list is
		// tracked once layout runs again.
		nestedScrollingChildRef = new WeakReference(findScrollingChild(child));
		return true;
	}

	@Override
	public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
		// Flings from the tracked list are consumed while the sheet is not expanded. When
		// expanded, the base decision applies. Flings from other targets are never consumed.
		return target == nestedScrollingChildRef.get() && (state != STATE_EXPANDED || super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY));
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
		if (target == nestedScrollingChildRef.get()) {
			int top = child.getTop();
			int newTop = top - dy;
			// A dy above 0 moves the sheet up by the full dy until it would pass expandedOffset.
			// With top 500, expandedOffset 420 and dy 100, only 80 is consumed and the sheet stops
			// expanded.
			if (dy > 0) {
				if (newTop < expandedOffset) {
					consumed[1] = top - expandedOffset;
					ViewCompat.offsetTopAndBottom(child, -consumed[1]);
					updateState(STATE_EXPANDED);
				} else {
					consumed[1] = dy;
					ViewCompat.offsetTopAndBottom(child, -dy);
					updateState(STATE_DRAGGING);
				}
			} else if (dy < 0 && !(getState() == STATE_EXPANDED && ViewCompat.canScrollVertically(target, -1))) {
				if (newTop > collapsedOffset && !hideable) {
					consumed[1] = top - collapsedOffset;
					ViewCompat.offsetTopAndBottom(child, -consumed[1]);
					updateState(STATE_COLLAPSED);
				} else {
					consumed[1] = dy;
					ViewCompat.offsetTopAndBottom(child, -dy);
					updateState(STATE_DRAGGING);
				}
			}

			dispatchOnSlide(child.getTop());
			// Remembered for onStopNestedScroll, which acts only when a pre-scroll moved through
			// the tracked list.
			this.lastNestedDy = dy;
			nestedScrolled = true;
		}
	}

	@Override
	public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state) {
		BottomSheetSavedState ss = (BottomSheetSavedState) state;
		super.onRestoreInstanceState(parent, child, ss.getSuperState());
		// Transient states cannot be resumed, so they restore as collapsed.
		this.state = ss.state != STATE_DRAGGING && ss.state != STATE_SETTLING ? ss.state : STATE_COLLAPSED;
	}

	@Override
	public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
		return new BottomSheetSavedState(super.onSaveInstanceState(parent, child), state);
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
		lastNestedDy = 0;
		nestedScrolled = false;
		// Only vertical nested scrolls are followed; the reset values mark that no step has
		// happened yet.
		return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
	}

	@Override
	public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
		int releaseTop;
		int targetState;
		int dragThreshold;
		int stepThreshold;
		// A sheet already at expandedOffset just records expanded, with no animation.
		if (child.getTop() == expandedOffset) {
			updateState(STATE_EXPANDED);
		} else if (target == nestedScrollingChildRef.get() && nestedScrolled) {
			dragThreshold = DisplayUtils.dpToPx(120);
			stepThreshold = DisplayUtils.dpToPx(4);
			// A final upward step larger than 4 dp expands. Otherwise the sheet hides if it is
			// hideable and shouldHide agrees with the current velocity.
			if (lastNestedDy <= stepThreshold) {
				if (hideable && shouldHide(child, getYVelocity())) {
					releaseTop = parentHeight;
					targetState = STATE_HIDDEN;
				} else if (lastNestedDy <= stepThreshold) {
					int currentTop = child.getTop();
					// Collapses unless the drag began collapsed and rose more than 120 dp. It also
					// collapses when the drag began expanded and fell more than 120 dp, or when
					// the top is nearer collapsedOffset, ties included. With expanded 400,
					// collapsed 1600 and 120 dp as 360 px, falling from expanded to 800 collapses,
					// though expanded is nearer.
					if ((state != STATE_DRAGGING || lastStableState != STATE_COLLAPSED || collapsedOffset - currentTop <= dragThreshold)
						&& (state == STATE_DRAGGING && lastStableState == STATE_EXPANDED && currentTop - expandedOffset > dragThreshold
							|| Math.abs(currentTop - expandedOffset) >= Math.abs(currentTop - collapsedOffset))) {
						releaseTop = collapsedOffset;
						targetState = STATE_COLLAPSED;
					} else {
						releaseTop = expandedOffset;
						targetState = STATE_EXPANDED;
					}
				} else {
					releaseTop = collapsedOffset;
					targetState = STATE_COLLAPSED;
				}
			} else {
				releaseTop = expandedOffset;
				targetState = STATE_EXPANDED;
			}

			// Here SETTLING is reported only when an animation actually starts.
			if (viewDragHelper.smoothSlideViewTo(child, child.getLeft(), releaseTop)) {
				updateState(STATE_SETTLING);
				ViewCompat.postOnAnimation(child, new VkBottomSheetBehavior.SettleRunnable(child, targetState));
			} else {
				updateState(targetState);
			}

			// Cleared so that a later stop without a new pre-scroll is ignored.
			nestedScrolled = false;
		}
	}

	@Override
	public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		if (!child.isShown()) return false;

		int action = MotionEventCompat.getActionMasked(event);
		// While already dragging, a new down is consumed without being fed to the helper.
		if (state == STATE_DRAGGING && action == MotionEvent.ACTION_DOWN) return true;

		if (viewDragHelper != null) {
			viewDragHelper.processTouchEvent(event);
			// Reset after the helper has seen the down, so the helper keeps its own gesture state
			// while the local pointer and tracker start over.
			if (action == MotionEvent.ACTION_DOWN) resetTouch();
			if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();

			velocityTracker.addMovement(event);
			// Passes the sheet to viewDragHelper.captureChildView once a move exceeds
			// viewDragHelper.getTouchSlop() from initialY.
			if (action == MotionEvent.ACTION_MOVE && !ignoreTouchEvents && Math.abs(initialY - event.getY()) > viewDragHelper.getTouchSlop()) {
				viewDragHelper.captureChildView(child, event.getPointerId(event.getActionIndex()));
			}
		}

		// Consumes every event while the sheet is shown, so the behavior keeps receiving the
		// gesture.
		return true;
	}

	private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Horizontal position is locked.
			return child.getLeft();
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// The drag range is expandedOffset to collapsedOffset, extended down to parentHeight
			// when hideable.
			return VkBottomSheetBehavior.clamp(top, expandedOffset, hideable ? parentHeight : collapsedOffset);
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return hideable ? parentHeight - expandedOffset : collapsedOffset - expandedOffset;
		}

		@Override
		public void onViewDragStateChanged(int state) {
			// The state here is the helper's drag state, matched through the shared value 1.
			if (state == STATE_DRAGGING) updateState(STATE_DRAGGING);
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			dispatchOnSlide(top);
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int top;
			int targetState;
			// A negative yvel is an upward fling and expands. A stationary release goes to the
			// nearer offset, with ties collapsing: with expanded 400 and collapsed 1600, top 990
			// expands and top 1000 collapses. Any downward velocity that does not hide collapses.
			if (yvel < 0.0F) {
				top = expandedOffset;
				targetState = STATE_EXPANDED;
			} else if (hideable && shouldHide(releasedChild, yvel)) {
				top = parentHeight;
				targetState = STATE_HIDDEN;
			} else if (yvel == 0.0F) {
				int currentTop = releasedChild.getTop();
				if (Math.abs(currentTop - expandedOffset) < Math.abs(currentTop - collapsedOffset)) {
					top = expandedOffset;
					targetState = STATE_EXPANDED;
				} else {
					top = collapsedOffset;
					targetState = STATE_COLLAPSED;
				}
			} else {
				top = collapsedOffset;
				targetState = STATE_COLLAPSED;
			}

			// settleCapturedViewAt returns false when the sheet already sits at top, and the
			// target state is then reported at once.
			if (viewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), top)) {
				updateState(STATE_SETTLING);
				ViewCompat.postOnAnimation(releasedChild, new VkBottomSheetBehavior.SettleRunnable(releasedChild, targetState));
			} else {
				updateState(targetState);
			}

		}

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Not captured while already dragging, when the gesture began on the inner list, or
			// when expanded and ViewCompat.canScrollVertically(scroll, -1) holds for the same pointer.
			if (state == STATE_DRAGGING) {
				return false;
			} else if (touchingScrollChild) {
				return false;
			} else {
				if (state == STATE_EXPANDED && activePointerId == pointerId) {
					View scroll = nestedScrollingChildRef.get();
					if (scroll != null && ViewCompat.canScrollVertically(scroll, -1)) return false;
				}
				// Only the sheet itself can be captured; viewRef is null before the first layout.
				return viewRef != null && viewRef.get() == child;
			}
		}
	};

}
