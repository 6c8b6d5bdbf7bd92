/*
 * An ExoPlayer TimeBar drawn as a rounded bar with a circular handle, showing the played share of
 * the duration and letting touch drags and D-pad keys scrub it. Touch and key input move
 * scrubPosition, and OnScrubListeners hear start, move and stop; outside a scrub the bar follows
 * the position set by the player. updatePlayedBounds derives playedBounds from those times and
 * barBounds, and onDraw paints it. barBounds is only set in onLayout, so touches map to times only
 * after layout; buffered position and ad markers are ignored.
 */
package com.daltedex.literaturemodule.audio.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioTimeBar extends View implements TimeBar {

    // Marks an unknown time or duration.
    private static final long TIME_UNSET = -9223372036854775807L;

    private final float density;
    private final int barHeight;
    /**
     * Negative, so fine scrubbing only starts once the finger is dragged above the view's top.
     */
    private final int scrubThresholdY;
    /**
     * Height of the touch strip progressBounds and the height onMeasure asks for.
     */
    private final int touchHeight;
    private final int alignment;
    private final int barRadius;
    /**
     * Handle diameters in px for enabled, disabled and focused or scrubbing states; the disabled
     * size is 0dp, so a disabled bar shows no handle.
     */
    private final int scrubberSizeNormal;
    private final int scrubberSizeDisabled;
    private final int scrubberSizeFocused;
    /**
     * Half the largest handle diameter, rounded up, e.g. sizes 20, 0 and 28 px at density 2 give
     * (28+1)/2 = 14, so a handle centered at either bar end stays inside progressBounds.
     */
    private final int scrubberPadding;
    private final Paint playedPaint;
    private final Paint scrubberPaint;
    private final Paint unplayedPaint;
    /**
     * progressBounds is the touchable strip, barBounds the drawn bar inset by the padding, and
     * playedBounds the played part of barBounds, whose right edge is also the handle's x.
     */
    private final Rect progressBounds;
    private final Rect barBounds;
    private final Rect playedBounds;
    /**
     * A copy-on-write set lets a listener remove itself during an onScrub callback without a
     * ConcurrentModificationException, and ignores duplicate adds.
     */
    private final CopyOnWriteArraySet<TimeBar.OnScrubListener> listeners;
    private final Runnable stopScrubbingAction;
    private final Point touchPoint;
    /**
     * Only one key mode is active: keyTimeIncrement is TIME_UNSET while the count is used, and the
     * count is -1 while the time is used.
     */
    private int keyCountIncrement;
    private long keyTimeIncrement;
    /**
     * x of the last normal-speed move, kept as the anchor that fine scrubbing measures from.
     */
    private int lastScrubX;
    private long duration;
    private long position;
    /**
     * The time under the user's drag; while scrubbing is true it replaces position for drawing and
     * key seeks.
     */
    private long scrubPosition;
    private boolean scrubbing;
    private float scrubberScale;
    private boolean noScrubberPadding;
    private ValueAnimator scrubberAnimator;
    @Nullable
    private Rect exclusionRect;

    public AudioTimeBar(Context context) {
        this(context, /* attrs= */ null);
    }

    public AudioTimeBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, /* defStyleAttr= */ 0);
    }

    public AudioTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressBounds = new Rect();
        barBounds = new Rect();
        playedBounds = new Rect();
        playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unplayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrubberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        listeners = new CopyOnWriteArraySet<>();
        touchPoint = new Point();

        Resources res = context.getResources();
        this.density = res.getDisplayMetrics().density;
        // dpToPx truncates toward zero, so at density 2 this is (int)(-100 + 0.5) = -99.
        this.scrubThresholdY = dpToPx(density, -50);
        this.barRadius = dpToPx(density, 3);
        this.barHeight = dpToPx(density, 5);
        this.touchHeight = dpToPx(density, 33);
        this.alignment = 0;
        this.scrubberSizeNormal = dpToPx(density, 10);
        this.scrubberSizeDisabled = dpToPx(density, 0);
        this.scrubberSizeFocused = dpToPx(density, 14);
        // White at alpha 0x66 for played, 0x4D for unplayed, and opaque for the handle.
        playedPaint.setColor(0x66FFFFFF);
        scrubberPaint.setColor(0xFFFFFFFF);
        unplayedPaint.setColor(0x4DFFFFFF);

        // Posted by onKeyDown to commit a key scrub one second after the last press.
        stopScrubbingAction = () -> stopScrubbing(/* canceled= */ false);
        // The scrubber is larger than the bar, so the bar is padded on both sides to fit it.
        scrubberPadding = (Math.max(scrubberSizeDisabled, Math.max(scrubberSizeNormal,
                scrubberSizeFocused)) + 1) / 2;
        scrubberScale = 1f;
        scrubberAnimator = new ValueAnimator();
        // Each animation frame stores the new scale and redraws only the touch strip.
        scrubberAnimator.addUpdateListener(animation -> {
            scrubberScale = (Float) animation.getAnimatedValue();
            invalidate(progressBounds);
        });

        // An unknown duration keeps touch and key seeking off until setDuration supplies a
        // positive value.
        duration = TIME_UNSET;
        keyTimeIncrement = TIME_UNSET;
        // By default 20 presses cross the whole duration, e.g. 60000 ms / 20 = 3000 ms per press.
        keyCountIncrement = 20;
        // Focus is needed for D-pad keys to reach onKeyDown.
        setFocusable(true);
    }

    @Override
    public void addListener(TimeBar.OnScrubListener listener) {
        Assertions.checkNotNull(listener);
        listeners.add(listener);
    }

    @Override
    public void removeListener(TimeBar.OnScrubListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the color of the played portion of the time bar.
     *
     * @param playedColor The color, in ARGB format.
     */
    public void setPlayedColor(@ColorInt int playedColor) {
        playedPaint.setColor(playedColor);
        invalidate(progressBounds);
    }

    /**
     * Sets the color of the scrubber handle.
     *
     * @param scrubberColor The color, in ARGB format.
     */
    public void setScrubberColor(@ColorInt int scrubberColor) {
        scrubberPaint.setColor(scrubberColor);
        invalidate(progressBounds);
    }

    /**
     * Sets the color of the unplayed portion of the time bar.
     *
     * @param unplayedColor The color, in ARGB format.
     */
    public void setUnplayedColor(@ColorInt int unplayedColor) {
        unplayedPaint.setColor(unplayedColor);
        invalidate(progressBounds);
    }

    /**
     * Sets the increment of playback position adjustment using key inputs as a number of positions.
     * {@link #setKeyTimeIncrement(long) A time based increment} is disabled and playback position
     * jumps large steps for each key press.
     *
     * @param count The number of positions to move through in one key press when playback duration is
     *              known.
     */
    public void setKeyCountIncrement(int count) {
        Assertions.checkArgument(count > 0);
        keyCountIncrement = count;
        keyTimeIncrement = TIME_UNSET;
    }

    /**
     * Sets the increment of playback position adjustment using key inputs as a time in milliseconds.
     * {@link #setKeyCountIncrement(int) A count based increment} is disabled and playback position
     * moves with each key press by the specified amount of time regardless of duration.
     *
     * @param time The time increment step in milliseconds for each key press.
     */
    public void setKeyTimeIncrement(long time) {
        Assertions.checkArgument(time > 0);
        keyCountIncrement = -1;
        keyTimeIncrement = time;
    }

    // View methods.

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();

        // Bar first, then the handle, so the handle is painted over the bar.
        drawBar(canvas);
        drawScrubber(canvas);

        canvas.restore();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus mid-scrub commits the scrub rather than canceling it.
        if (scrubbing && !focused) {
            stopScrubbing(/* canceled= */ false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isEnabled()) {
            return super.onKeyDown(keyCode, event);
        }

        // Computed once before the switch; LEFT negates it, RIGHT keeps it.
        long positionIncrement = getPositionIncrement();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                positionIncrement = -positionIncrement;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Do nothing. positionIncrement is already positive.
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center or Enter ends a key scrub early and commits it; with no scrub in progress
                // the key goes to View.
                if (scrubbing) {
                    stopScrubbing(/* canceled= */ false);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
        // A successful seek restarts the one-second timeout: removing the pending action first
        // makes the scrub end 1000 ms after the last press, not the first.
        if (seekByIncrement(positionIncrement)) {
            removeCallbacks(stopScrubbingAction);
            postDelayed(stopScrubbingAction, 1000);
            return true;
        }
        // A seek that moves nothing, such as RIGHT at the end, falls through to View's default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        final int barY;
        final int progressY;

        final int progressLeft = getPaddingLeft();
        final int progressRight = width - getPaddingRight();

        final int scrubberPadding;
        if (noScrubberPadding) {
            scrubberPadding = 0;
        } else {
            scrubberPadding = this.scrubberPadding;
        }

        // Alignment 1 places the bar at the bottom, otherwise it is centered.
        if (alignment == 1) {
            progressY = height - getPaddingBottom() - touchHeight;
            barY = (height - getPaddingBottom() - barHeight)
                    - Math.max((scrubberPadding) - barHeight / 2, 0);
        } else {
            // Centered example at density 2: height 66, touchHeight 66 and barHeight 10 give
            // progressY 0 and barY 28.
            progressY = (height - touchHeight) / 2;
            barY = (height - barHeight) / 2;
        }

        progressBounds.set(progressLeft, progressY, progressRight, progressY + touchHeight);
        // The bar is narrower than the touch strip by the padding on each side, e.g. width 500 and
        // no view padding give barBounds from 14 to 486.
        barBounds.set(progressBounds.left + scrubberPadding, barY,
                progressBounds.right - scrubberPadding, barY + barHeight);
        // Gesture exclusion rects exist from API 29 on, matching the @RequiresApi on the helper.
        if (Util.SDK_INT >= Build.VERSION_CODES.Q) {
            updateExclusionRects(width, height);
        }
        // Layout can change the bar's width, so the played rect is rebuilt from the stored times.
        updatePlayedBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // UNSPECIFIED uses touchHeight, AT_MOST caps it at touchHeight, and EXACTLY keeps the
        // given size.
        if(heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = touchHeight;
        } else if(heightMode != MeasureSpec.EXACTLY) {
            heightSize = Math.min(touchHeight, heightSize);
        }
        // Width is taken from the parent's spec as is.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while disabled or while duration is unknown, zero or negative,
        // leaving them to the parent.
        if (!isEnabled() || duration <= 0) {
            return false;
        }
        Point touchPosition = toTouchPoint(event);
        final int x = touchPosition.x;
        final int y = touchPosition.y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside progressBounds starts a scrub; the handle jumps to the touch
                // x first.
                if (isTouchInside(x, y)) {
                    updateScrubberPosition(x);
                    // getScrubberPosition reads the just-moved playedBounds.right, so it must run
                    // before updatePlayedBounds rebuilds the rect from times; e.g. bar 14 to 486,
                    // duration 60000 and x 250 give 236 * 60000 / 472 = 30000.
                    startScrubbing(getScrubberPosition());
                    updatePlayedBounds();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrubbing) {
                    // Fine scrubbing moves a third as far from lastScrubX, e.g. lastScrubX 200 and
                    // x 260 give 200 + 60 / 3 = 220; lastScrubX is left alone here, so the anchor
                    // stays put.
                    if (y < scrubThresholdY) {
                        int relativeX = x - lastScrubX;
                        int scaledX = lastScrubX + relativeX / 3;
                        updateScrubberPosition(scaledX);
                    } else {
                        lastScrubX = x;
                        updateScrubberPosition(x);
                    }
                    // Listeners hear onScrubMove only when the derived time actually changes.
                    updateScrubPosition(getScrubberPosition());
                    updatePlayedBounds();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (scrubbing) {
                    // CANCEL reports canceled as true, UP as false.
                    stopScrubbing(event.getAction() == MotionEvent.ACTION_CANCEL);
                    return true;
                }
                break;
        }
        return false;
    }

    // m0 implementation

    @Override
    public long getPreferredUpdateDelay() {
        // One update per dp of bar width, e.g. 472 px at density 2 is 236 dp, so a 60000 ms
        // duration gives 254 ms; with no width or an unknown or zero duration, Long.MAX_VALUE
        // means no timed updates are asked for.
        int barWidthDp = pxToDp(density, barBounds.width());
        if (barWidthDp != 0 && duration != 0 && duration != TIME_UNSET) {
            return duration / barWidthDp;
        }
        return Long.MAX_VALUE;
    }

    @Override
    public void setPosition(long position) {
        // An unchanged position returns early and skips the redraw.
        if (this.position == position) {
            return;
        }
        this.position = position;
        updatePlayedBounds();
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        // Do nothing.
    }

    @Override
    public void setDuration(long duration) {
        if (this.duration == duration) {
            return;
        }
        this.duration = duration;
        // A duration that becomes unknown mid-scrub cancels the scrub, since touch x can no longer
        // map to a time.
        if (scrubbing && duration == TIME_UNSET) {
            stopScrubbing(true);
        }
        updatePlayedBounds();
    }

    @Override
    public void setAdGroupTimesMs(@Nullable long[] adGroupTimesMs,
                                  @Nullable boolean[] playedAdGroups,
                                  int adGroupCount) {
        // Do nothing.
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling mid-scrub cancels the scrub, unlike focus loss, which commits it.
        if (scrubbing && !enabled) {
            stopScrubbing(/* canceled= */ true);
        }
    }

    // Internal.

    private void startScrubbing(long position) {
        // scrubPosition is set before the flag, so anything that reads scrubPosition once
        // scrubbing is true sees the new value.
        scrubPosition = position;
        scrubbing = true;

        setPressed(true);
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops a scrolling parent from taking over the drag once it has started.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        for (TimeBar.OnScrubListener listener : listeners) {
            listener.onScrubStart(this, position);
        }
    }

    private void updateScrubPosition(long position) {
        if (scrubPosition == position) {
            return;
        }
        scrubPosition = position;
        for (TimeBar.OnScrubListener listener : listeners) {
            listener.onScrubMove(this, position);
        }
    }

    private void stopScrubbing(boolean canceled) {
        // Drops any pending key timeout so it cannot call stopScrubbing a second time.
        removeCallbacks(stopScrubbingAction);

        scrubbing = false;

        setPressed(false);
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
        for (TimeBar.OnScrubListener listener : listeners) {
            // Listeners get the last dragged time, after scrubbing is already false.
            listener.onScrubStop(this, scrubPosition, canceled);
        }
    }

    private void updatePlayedBounds() {
        playedBounds.set(barBounds);
        // Width scales with time over duration, e.g. 472 * 30000 / 60000 = 236, so right becomes
        // 14 + 236 = 250.
        long newScrubberTime = scrubbing ? scrubPosition : position;
        if (duration > 0) {
            int playedWidth = (int) ((barBounds.width() * newScrubberTime) / duration);
            // Clamped so a time past the duration fills at most the whole bar; a negative time
            // puts right left of left, which drawBar and drawScrubber clamp.
            playedBounds.right = Math.min(barBounds.left + playedWidth, barBounds.right);
        } else {
            // An unknown or zero duration shows nothing as played.
            playedBounds.right = barBounds.left;
        }
        invalidate(progressBounds);
    }

    private long getScrubberPosition() {
        // Returns 0 before layout has given the bar a width or while duration is unknown.
        if (barBounds.width() <= 0 || duration == TIME_UNSET) {
            return 0;
        }
        return (playedBounds.width() * duration) / barBounds.width();
    }

    // Keyboard controls.

    private long getPositionIncrement() {
        // A set time step wins; otherwise the duration is split by the count, and an unknown
        // duration gives 0.
        if (keyTimeIncrement != TIME_UNSET) {
            return keyTimeIncrement;
        }
        long predefinedCount = duration == TIME_UNSET ? 0 : duration / keyCountIncrement;
        return predefinedCount;
    }

    private boolean seekByIncrement(long positionChange) {
        if (duration <= 0) {
            return false;
        }
        long scrubberPosition = scrubbing ? scrubPosition : position;
        // Clamped to 0..duration, e.g. 58000 + 3000 with duration 60000 becomes 60000.
        long newPosition =
                Util.constrainValue(scrubberPosition + positionChange, /* min= */ 0, duration);
        // At a limit the key moves nothing, so it returns false and onKeyDown passes the key on.
        if (newPosition == scrubberPosition) {
            return false;
        }
        // The first press starts a scrub at the new time; later presses within the timeout move
        // it.
        if (!scrubbing) {
            startScrubbing(/* position= */ newPosition);
        } else {
            updateScrubPosition(newPosition);
        }
        updatePlayedBounds();
        return true;
    }

    // Drawing.

    private void drawBar(Canvas canvas) {
        int barHeight = barBounds.height();
        int barTop = barBounds.centerY() - barHeight / 2;
        int barBottom = barTop + barHeight;
        // With no usable duration the whole bar is drawn as unplayed.
        if (duration <= 0) {
            canvas.drawRoundRect(barBounds.left, barTop, barBounds.right, barBottom, barRadius, barRadius,
                    unplayedPaint);
        } else {
            int playedRight = Math.max(barBounds.left, playedBounds.right);
            // The unplayed part runs from the played edge to the end and the played part is drawn
            // after it, each only when it has width.
            if (playedRight < barBounds.right) {
                canvas.drawRoundRect(playedRight, barTop, barBounds.right, barBottom, barRadius,
                        barRadius, unplayedPaint);
            }
            if (playedBounds.width() > 0) {
                canvas.drawRoundRect(playedBounds.left, barTop, playedBounds.right, barBottom, barRadius,
                        barRadius, playedPaint);
            }
        }
    }

    private void updateScrubberPosition(float x) {
        // Clamped to the bar, so a touch in the padding maps to time 0 or the full duration.
        playedBounds.right = Util.constrainValue((int) x, barBounds.left, barBounds.right);
    }

    private Point toTouchPoint(MotionEvent event) {
        // One shared Point is overwritten for each event to avoid allocating, so callers must read
        // it at once.
        touchPoint.set((int) event.getX(), (int) event.getY());
        return touchPoint;
    }

    private boolean isTouchInside(float x, float y) {
        return progressBounds.contains((int) x, (int) y);
    }

    private void drawScrubber(Canvas canvas) {
        if (duration <= 0) {
            return;
        }
        // The handle's x is kept within the bar even when playedBounds.right lies outside it.
        int playedRight = Util.constrainValue(playedBounds.right, playedBounds.left, barBounds.right);
        int playedCenterY = playedBounds.centerY();
        int scrubberSize;
        // Scrubbing or focus wins over the enabled size; a disabled, unfocused bar gets size 0.
        if (scrubbing || isFocused()) {
            scrubberSize = scrubberSizeFocused;
        } else if (isEnabled()) {
            scrubberSize = scrubberSizeNormal;
        } else {
            scrubberSize = scrubberSizeDisabled;
        }
        // e.g. a focused 28 px handle at scale 1 gives radius 14.
        int radius = (int) ((scrubberSize * scrubberScale) / 2);
        canvas.drawCircle(playedRight, playedCenterY, radius, scrubberPaint);
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private void updateExclusionRects(int width, int height) {
        // Skips the call when the size is unchanged, since layout can run often.
        if (exclusionRect != null && exclusionRect.width() == width && exclusionRect.height() == height) {
            return;
        }

        exclusionRect = new Rect(0, 0, width, height);
        // Excludes the whole view from system edge gestures, so horizontal drags near a screen
        // edge reach the bar.
        setSystemGestureExclusionRects(Collections.singletonList(exclusionRect));
    }

    private static int dpToPx(float density, int dps) {
        // Adding 0.5 rounds positive values half up; negative values truncate toward zero, e.g.
        // -99.5 becomes -99.
        return (int) (dps * density + 0.5f);
    }

    private static int pxToDp(float density, int px) {
        // Truncates, e.g. 472 and 473 px both give 236 dp at density 2.
        return (int) (px / density);
    }

}
