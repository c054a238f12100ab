/* Stand-in for the shared base library's ToggleButton (an on/off switch view). */
package com.lorvivik.connexoon.ui.external.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Its state changes only through the methods below; the host sets the click listener. */
public class ToggleButton extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mOn;

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isToggleOn() {
        return mOn;
    }

    public void setToggleOn(boolean on) {
        mOn = on;
        invalidate();
    }

    public void setToggleOff() {
        setToggleOn(false);
    }

    public void toggleOn() {
        setToggleOn(true);
    }

    public void toggleOff() {
        setToggleOn(false);
    }

    public void toggle(boolean animate) {
        setToggleOn(!mOn);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2;
        mPaint.setColor(mOn ? Color.rgb(76, 175, 80) : Color.LTGRAY);
        canvas.drawRoundRect(0, 0, w, h, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mOn ? w - r : r, r, r * 0.8f, mPaint);
    }
}
