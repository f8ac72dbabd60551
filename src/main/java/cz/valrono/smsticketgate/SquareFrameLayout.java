/*
 * Keeps the frame square: onMeasure passes the width spec for both dimensions, so the height
 * follows the width. setLayout stores a ratio, offsets, gravity and side length and then requests
 * a redraw, while drawing itself is left to FrameLayout.
 */
package cz.valrono.smsticketgate;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout, ktery je vzdy ctvercovy (vyska = sirka).
 */
public class SquareFrameLayout extends FrameLayout {

    float ratio = -1;
    float offsetX;
    float offsetY;
    int gravity;
    float squareSide;

    float squareSideCopy;

    public SquareFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width spec of exactly 300 px also measures the height as 300 px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setLayout(float ratio, float offsetX, float offsetY, int gravity, float squareSide) {
        this.ratio = ratio;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.gravity = gravity;
        this.squareSide = squareSide;
        squareSideCopy = squareSide;
        invalidate();
    }

}
