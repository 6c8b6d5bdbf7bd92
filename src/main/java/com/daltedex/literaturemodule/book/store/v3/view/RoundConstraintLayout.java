/*
 * Clips a ConstraintLayout, including its background and children, to a rectangle whose corners
 * can each be rounded with a separate radius. The three-argument constructor reads the radii and
 * per-corner flags from the RoundLayout attributes once. Each draw pass then rebuilds one shared
 * Path from those fields and the current size, and clips the canvas to it before the superclass
 * paints.
 */
package com.daltedex.literaturemodule.book.store.v3.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daltedex.literaturemodule.R;

public class RoundConstraintLayout extends ConstraintLayout {

    private float radiusLeftTop;
    private float radiusLeftBottom;
    private float cornerRadius;
    private float radiusRightTop;
    private float radiusRightBottom;
    private boolean roundTopLeft;
    private boolean roundTopRight;
    private boolean roundBottomLeft;
    private boolean roundBottomRight;
    /**
     * Reused and reset on every rebuild instead of allocating a new Path per frame.
     */
    private Path clipPath = new Path();

    /**
     * Reads no attributes, so all radii stay 0 and every corner flag stays false, giving a plain
     * rectangle.
     */
    public RoundConstraintLayout(Context context) {
        super(context);
    }

    private Path getRoundRectPath() {
        clipPath.reset();
        int width, height;
        float ltRadius = radiusLeftTop, rtRadius = radiusRightTop, lbRadius = radiusLeftBottom, rbRadius = radiusRightBottom;
        // Radii go in as x,y pairs clockwise from top-left, the order Path.addRoundRect expects. A
        // corner whose flag is off gets 0 and stays square.
        float[] radiusArray = new float[]{ltRadius, ltRadius, rtRadius, rtRadius, rbRadius, rbRadius, lbRadius, lbRadius};
        if (!roundTopLeft) {
            radiusArray[0] = 0;
            radiusArray[1] = 0;
        }
        if (!roundTopRight) {
            radiusArray[2] = 0;
            radiusArray[3] = 0;
        }
        if (!roundBottomRight) {
            radiusArray[4] = 0;
            radiusArray[5] = 0;
        }
        if (!roundBottomLeft) {
            radiusArray[6] = 0;
            radiusArray[7] = 0;
        }
        // Size is read at draw time, so the clip follows layout size changes.
        width = getWidth();
        height = getHeight();
        RectF rect = new RectF(0, 0, width, height);
        clipPath.addRoundRect(rect, radiusArray, Path.Direction.CW);
        return clipPath;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Clips the children drawn by the superclass; draw below also clips the layout's own
        // background.
        canvas.clipPath(getRoundRectPath());
        super.dispatchDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        // return value is not used
        canvas.isHardwareAccelerated();
        canvas.clipPath(getRoundRectPath());
        super.draw(canvas);
    }

    public RoundConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundLayout);
        // Each corner falls back to radiusCorner, and each flag defaults to true. For example,
        // radiusCorner 8dp, radiusLeftTop 16dp and roundBottomLeft false give radii 16, 8, 8, 0
        // clockwise from top-left.
        cornerRadius = ta.getDimension(R.styleable.RoundLayout_radiusCorner, 0);
        radiusLeftTop = ta.getDimension(R.styleable.RoundLayout_radiusLeftTop, cornerRadius);
        radiusLeftBottom = ta.getDimension(R.styleable.RoundLayout_radiusLeftBottom, cornerRadius);
        radiusRightTop = ta.getDimension(R.styleable.RoundLayout_radiusRightTop, cornerRadius);
        radiusRightBottom = ta.getDimension(R.styleable.RoundLayout_radiusRightBottom, cornerRadius);
        roundTopLeft = ta.getBoolean(R.styleable.RoundLayout_roundTopLeft, true);
        roundTopRight = ta.getBoolean(R.styleable.RoundLayout_roundTopRight, true);
        roundBottomLeft = ta.getBoolean(R.styleable.RoundLayout_roundBottomLeft, true);
        roundBottomRight = ta.getBoolean(R.styleable.RoundLayout_roundBottomRight, true);
        ta.recycle();
    }
}
