/*
 * A horizontal tick dial that turns sideways drags into a rotation angle, clamped to between -45
 * and 45 degrees. The PanGestureDetector calls onPan, which converts the drag distance to degrees,
 * stores the result in currentRotation, reports it to the ScrollListener and invalidates. onDraw
 * then calls layoutTicks, which fills the shared positions and alphas arrays with tick
 * x-coordinates along a sine curve and fades ticks toward the edges. Ticks between the rotated
 * center and the middle index are drawn in the highlight color, and a fixed line marks the view
 * center. Touch events go first to an optional pass-through listener and then to the detector.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import io.vinci.android.crop.gesture.PanGestureDetector;
import io.vinci.android.util.DisplayUtils;

public class AdjusterView extends View implements PanGestureDetector.OnPanListener
{
    /**
     * An AccelerateInterpolator with factor 0.5 raises its input to the power 1, so tick alpha is
     * proportional to the value passed in.
     */
    private static final AccelerateInterpolator interpolator = new AccelerateInterpolator(0.5f);
    private static int highlightColor = 0xFF5C9CE6;
    private static int tickColor = 0xFF909499;
    /**
     * onMeasure never lets the view be wider than this.
     */
    public static final int maxWidth = DisplayUtils.dpToPx(315);

    /**
     * Sets the length of positions and alphas below; the middle index, 100 at this count, is the
     * tick that sits at the view center when the rotation is zero.
     */
    protected int tickCount = 200;
    /**
     * The full range from -45 to 45 degrees moves the rotation center across this many tick
     * indices.
     */
    private final int visibleTickSpan = 56;

    // tick sizes in pixels
    final int longTickHalfHeight = DisplayUtils.dpToPx(6f);
    /**
     * Used only for the tick at the middle index, which also gets the dot below it.
     */
    final int shortTickHalfHeight = DisplayUtils.dpToPx(6);
    /**
     * Also pushes the tick baseline down in onDraw so the tall center line fits under the top
     * padding.
     */
    final int centerHalfHeight = DisplayUtils.dpToPx(16);
    final int circleOffset = DisplayUtils.dpToPx(4);
    final int circleRadius = DisplayUtils.dpToPx(1);

    protected PanGestureDetector touchHandler;
    /**
     * Receives every touch event before the gesture detector, and its return value is ignored.
     */
    private View.OnTouchListener transparentTouchListener;

    private final Paint tickPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private final Paint centerDotPaint = new Paint();
    private final Paint centerLinePaint = new Paint();

    /**
     * In degrees; onPan keeps it within -45 to 45, but setCurrentScroll stores whatever it is
     * given.
     */
    protected float currentRotation = 0f;
    /**
     * When false, onTouchEvent consumes events without handling them.
     */
    private boolean touchEnabled = true;

    protected ScrollListener scrollListener;

    /**
     * These arrays are sized from tickCount once, at construction. layoutTicks loops over
     * tickCount while indexing them, so the two must stay equal.
     */
    private final float[] positions = new float[tickCount];
    private final int[] alphas = new int[tickCount];

    /**
     * Called from onPan with the clamped angle after each pan step, not from setCurrentScroll.
     */
    public interface ScrollListener
    {
        public void onRotate(float angle);
    }

    public AdjusterView(Context context)
    {
        super(context);
        initPaints();
    }

    public AdjusterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    public AdjusterView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Lays out tick positions and alphas for the current rotation.
     *
     * @param centerX view center coordinate
     * @return index of the tick at the rotation center (positions.length / 2 when not rotated)
     */
    private int layoutTicks(float centerX)
    {
        // A value of -1 marks a tick as unplaced, and onDraw skips any negative position, so ticks
        // beyond the curve from the last frame do not linger.
        for (int i = 0; i < positions.length; i++)
        {
            positions[i] = -1;
        }

        // find the center tick index and shift it away from center
        float rotationCenter = positions.length / 2 - visibleTickSpan / 2 + ((currentRotation / 45f + 1) / 2 * visibleTickSpan);
        // Worked example with 200 ticks: the base is 100 - 28 = 72, plus (rotation / 45 + 1) / 2 *
        // 56. At 0 degrees that is 100, at 45 it is 128, at -45 it is 72, and at 10 degrees it is
        // 72 + 34.22 = 106.22, giving index 106 with a fraction of 0.22.
        final int rotationCenterInt = (int) rotationCenter;
        // The fractional part shifts every tick by less than one spacing, so the dial moves
        // smoothly between whole indices.
        final float dt = rotationCenter - rotationCenterInt;

        // Here i is the distance in ticks from the rotation center, so each pass places up to one
        // tick on each side.
        for (int i = 0; i < tickCount; i++)
        {
            float phase;

            // Every tick ends up at phase (index - rotationCenter) / 20 on the same sine curve, so
            // the center tick sits slightly left of centerX whenever the fraction is non-zero.
            if (i == 0)
            {
                // center
                positions[rotationCenterInt] = centerX - (float) (centerX * Math.sin(dt / 20f * 1.2566371f));
                alphas[rotationCenterInt] = 255;
            }
            else
            {
                // left side
                int left = rotationCenterInt - i;
                // The index guard keeps left-side writes inside the arrays when the rotation
                // center is near index 0.
                if (left >= 0)
                {
                    // This simplifies to -(i + dt) / 20, so left ticks are placed only while i +
                    // dt is at most 20.
                    phase = -(i - (1 - dt) + 1f) / 20f;
                    if (phase <= 0f && phase >= -1f)
                    {
                        double sin = Math.sin(phase * 1.2566371f);
                        positions[left] = (float) (centerX * sin) + centerX;
                        // sin lies between -1 and 0 here, so sin + 1 makes the tick fade from full
                        // alpha near the center toward transparent at the left edge.
                        alphas[left] = (int) (interpolator.getInterpolation((float) (sin + 1.0)) * 255);
                    }
                }

                // right side
                int right = rotationCenterInt + i;
                if (right < positions.length)
                {
                    // This simplifies to (i - dt) / 20, so right ticks are placed only for i up to
                    // 20.
                    phase = (i + (1 - dt) - 1f) / 20f;
                    if (phase >= 0f && phase <= 1f)
                    {
                        double sin = Math.sin(phase * 1.2566371f);
                        positions[right] = centerX + (float) (centerX * sin);
                        alphas[right] = (int) (interpolator.getInterpolation((float) (1.0 - sin)) * 255);
                    }
                }
            }
        }
        // onDraw compares tick indices against this value to choose which ticks to highlight.
        return rotationCenterInt;
    }

    /**
     * Besides the paints, this creates the gesture detector; each of the three constructors calls
     * it.
     */
    private void initPaints()
    {
        touchHandler = new PanGestureDetector(this);

        tickPaint.setColor(tickColor);
        tickPaint.setStrokeWidth(DisplayUtils.dpToPx(1f));

        highlightPaint.setColor(highlightColor);
        highlightPaint.setStrokeWidth(DisplayUtils.dpToPx(1f));

        centerLinePaint.setColor(highlightColor);
        centerLinePaint.setStrokeWidth(DisplayUtils.dpToPx(2f));
        centerLinePaint.setStyle(Paint.Style.STROKE);
        centerLinePaint.setAntiAlias(true);

        centerDotPaint.setColor(highlightColor);
        centerDotPaint.setStyle(Paint.Style.FILL);
        centerDotPaint.setAntiAlias(true);
    }

    @Override
    public void onPan(float offset, float dy)
    {
        // Example: on a 600 px wide view, a pan offset of 120 gives -(120 / 600 / 2) * 45 = -4.5
        // degrees. A drag across the full width changes the angle by 22.5 degrees, with the sign
        // opposite to the drag; dy is ignored.
        offset = -((offset / getWidth()) / 2f) * 45f;
        float rotation = currentRotation + offset;

        // A step that would pass either limit snaps the angle to exactly 45 or -45 instead of
        // being dropped.
        if (Math.abs(rotation) <= 45f)
        {
            currentRotation += offset;
        }
        else
        {
            currentRotation = rotation > 0 ? 45f : -45f;
        }

        if (scrollListener != null)
        {
            scrollListener.onRotate(currentRotation);
        }

        invalidate();
    }

    public float getCurrentRotation()
    {
        return currentRotation;
    }

    public ScrollListener getScrollListener()
    {
        return scrollListener;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The center is computed with integer division, so on odd widths it is rounded down before
        // layoutTicks receives it.
        final int center = layoutTicks(canvas.getWidth() / 2);

        int top = getPaddingTop() + centerHalfHeight + 1;
        for (int i = 0; i < positions.length; i++)
        {
            // This skips unplaced ticks, which are -1, and any tick that falls past the right
            // edge.
            if (positions[i] >= 0 && positions[i] < canvas.getWidth())
            {
                // The middle index is the zero-rotation tick, so it keeps its highlight line and
                // dot wherever the dial has turned.
                if (i == positions.length / 2)
                {
                    highlightPaint.setAlpha(alphas[i]);
                    centerDotPaint.setAlpha(alphas[i]);
                    canvas.drawLine(positions[i], top - shortTickHalfHeight, positions[i], top + shortTickHalfHeight, highlightPaint);
                    canvas.drawCircle(positions[i], top + shortTickHalfHeight + circleOffset, circleRadius, centerDotPaint);
                }
                else
                {
                    // Highlights the ticks between the rotation center and the middle index.
                    // Example: a center of 106 highlights 101 to 106, and a center of 94
                    // highlights 95 to 99.
                    tickPaint.setColor(i > center && i < (positions.length / 2) || (i <= center && i > (positions.length / 2)) ? highlightColor : tickColor);
                    tickPaint.setAlpha(alphas[i]);
                    canvas.drawLine(positions[i], top - longTickHalfHeight, positions[i], top + longTickHalfHeight, tickPaint);
                }
            }
        }

        // The fixed indicator is drawn last, so it sits on top of whichever tick lies under the
        // view center.
        canvas.drawLine(canvas.getWidth() / 2, top - centerHalfHeight, canvas.getWidth() / 2, top + centerHalfHeight, centerLinePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only specs wider than maxWidth are replaced, and they become EXACTLY maxWidth; narrower
        // specs pass through unchanged.
        if (MeasureSpec.getSize(widthMeasureSpec) > maxWidth)
        {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!touchEnabled)
        {
            // Returning true still claims the gesture while touch is disabled, so the event is not
            // passed on to other views.
            return true;
        }
        if (transparentTouchListener != null)
        {
            transparentTouchListener.onTouch(this, event);
        }
        try
        {
            // Throwables from the detector are caught, and the method returns false instead of
            // true.
            touchHandler.onTouchEvent(event);
            return true;
        }
        catch (Throwable ignored)
        {
            // errors from gesture handling are swallowed
            return false;
        }
    }

    /**
     * Stores the angle unclamped and does not notify scrollListener; only the redraw follows.
     */
    public void setCurrentScroll(float angle)
    {
        currentRotation = angle;
        invalidate();
    }

    public void setScrollListener(ScrollListener listener)
    {
        this.scrollListener = listener;
    }

    public void setTouchEnabled(boolean enable)
    {
        this.touchEnabled = enable;
    }

    public void setTransparentTouchListener(View.OnTouchListener touchListener)
    {
        transparentTouchListener = touchListener;
    }
}
