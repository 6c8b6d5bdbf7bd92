/*
 * Draws one rounded line under a pager's tabs that slides and changes colour as pages scroll.
 * Position data arrives through a(List). onPageScrolled combines that data with the scroll offset
 * to set mLineRect and the paint colour, then calls invalidate so onDraw paints the rectangle.
 * Only onPageScrolled moves the line, and mLineRect keeps its zero bounds until position data
 * exists and a scroll event arrives.
 */
package com.daltedex.literaturemodule.book.store.v2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c_2;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.b.a_2;
import net.lucode.hackware.magicindicator.e.b_2;

public class StoreLinePagerIndicator extends View implements c_2 {
    private Paint mPaint;
    private List<a_2> mPositionDataList;
    private List<Integer> mColors;

    private float mLineHeight;
    private float mLineWidth;
    private float mEndPadding;
    private float mRoundRadius;
    private float mXOffset;
    private float mYOffset;
    /**
     * Both interpolators default to linear, and their setters turn null back into a linear one, so
     * onPageScrolled never calls getInterpolation on null.
     */
    private Interpolator mStartInterpolator = new LinearInterpolator();
    private Interpolator mEndInterpolator = new LinearInterpolator();
    private RectF mLineRect = new RectF();

    public StoreLinePagerIndicator(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        mLineHeight = b_2.a(context, 3.0);
        mLineWidth = b_2.a(context, 10.0);
        mEndPadding = 0;
        b_2.a(context, 10.0);

    }

    public List<Integer> getColors() {
        return mColors;
    }

    public Interpolator getEndInterpolator() {
        return mEndInterpolator;
    }

    public float getEndPadding() {
        return mEndPadding;
    }

    public float getLineHeight() {
        return mLineHeight;
    }

    public float getLineWidth() {
        return mLineWidth;
    }


    public Paint getPaint() {
        return mPaint;
    }

    public float getRoundRadius() {
        return mRoundRadius;
    }


    public Interpolator getStartInterpolator() {
        return mStartInterpolator;
    }

    public float getXOffset() {
        return mXOffset;
    }

    public float getYOffset() {
        return mYOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(mLineRect, mRoundRadius, mRoundRadius, mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // With no position data there is nothing to measure, so the rectangle and colour stay as
        // they were.
        if (mPositionDataList == null || mPositionDataList.isEmpty()) {
            return;
        }

        // 计算颜色
        if (mColors != null && mColors.size() > 0) {
            // Math.abs and the modulo wrap any position onto the colour list; with three colours,
            // position 4 picks index 1 and position 5 picks index 2.
            int currentColor = mColors.get(Math.abs(position) % mColors.size());
            int nextColor = mColors.get(Math.abs(position + 1) % mColors.size());
            // positionOffset and both colours go through a_2.a, and its result becomes the paint
            // colour.
            int color = net.lucode.hackware.magicindicator.e.a_2.a(positionOffset, currentColor, nextColor);
            mPaint.setColor(color);
        }


        a_2 current = net.lucode.hackware.magicindicator.a_2.a(mPositionDataList, position);
        a_2 next = net.lucode.hackware.magicindicator.a_2.a(mPositionDataList, position + 1);

        float leftX;
        float nextLeftX;
        float rightX;
        float nextRightX;



        // Each edge sits half of mLineWidth either side of a + (b() - mEndPadding) / 2, so the
        // line is exactly mLineWidth wide; with a = 100, b() = 60, padding 0 and width 10, leftX =
        // 125 and rightX = 135.
        leftX = current.a + (current.b() - mEndPadding - mLineWidth) / 2;
        nextLeftX = next.a + (next.b() - mEndPadding - mLineWidth) / 2;
        rightX = current.a + (current.b() - mEndPadding + mLineWidth) / 2;
        nextRightX = next.a + (next.b() - mEndPadding + mLineWidth) / 2;


        // Each edge moves from the current slot toward the next by the interpolated offset;
        // continuing the example with nextLeftX = 185 and a linear interpolator at offset 0.5,
        // left becomes 125 + 60 × 0.5 = 155, and separate interpolators let the two edges move at
        // different rates.
        mLineRect.left = leftX + (nextLeftX - leftX) * mStartInterpolator.getInterpolation(positionOffset);
        mLineRect.right = rightX + (nextRightX - rightX) * mEndInterpolator.getInterpolation(positionOffset);
        // The line is mLineHeight tall and sits mYOffset above the view's bottom edge.
        mLineRect.top = getHeight() - mLineHeight - mYOffset;
        mLineRect.bottom = getHeight() - mYOffset;

        invalidate();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Arrays.asList gives a fixed-size list backed by the arguments; calling with no colours
     * yields an empty list, which onPageScrolled skips.
     */
    public void setColors(Integer... colors) {
        this.mColors = Arrays.asList(colors);
    }

    public void setEndInterpolator(Interpolator endInterpolator) {
        mEndInterpolator = endInterpolator;
        if (mEndInterpolator == null) {
            mEndInterpolator = new LinearInterpolator();
        }
    }

    public void setEndPadding(float endPadding) {
        mEndPadding = endPadding;
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setRoundRadius(float roundRadius) {
        mRoundRadius = roundRadius;
    }

    public void setStartInterpolator(Interpolator startInterpolator) {
        mStartInterpolator = startInterpolator;
        if (mStartInterpolator == null) {
            mStartInterpolator = new LinearInterpolator();
        }
    }

    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
    }

    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
    }


    @Override
    public void a(List<a_2> dataList) {
        // Keeps the list reference for onPageScrolled; passing null or an empty list stops the
        // line from moving.
        mPositionDataList = dataList;
    }
}
