/*
 * A colour-filled drawable that records freehand strokes and clears as a list of steps and replays
 * them on every draw, scaled from a raw coordinate space to the current bounds. hua feeds touch
 * points: each DOWN starts a new stroke, MOVE adds smoothed segments, and UP finishes it. Every
 * hua call is also forwarded to each copy made by mutate and to an optional listener.
 */
package com.prinotia.view.handpainted;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import java.util.LinkedList;

public class HandPaintedDrawable extends ColorDrawable {
    private static final String TAG = "HandPaintedDrawable";
    private LinkedList<Step> stepDraws = new LinkedList<Step>();
    private Paint mPaint;
    private float mX, mY;

    private static final float TOUCH_TOLERANCE = 4;
     /**
      * Copies returned by mutate; they receive every later hua call, so they mirror new strokes.
      */
     LinkedList<HandPaintedDrawable> mutates = new LinkedList<HandPaintedDrawable>();

    public HandPaintedDrawable(int color) {
        super(color);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // Strokes default to red, 12 units wide, with round joins and caps.
        mPaint.setColor(0xffff0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
    }

    /**
     * -1 means unset; draw applies scaling only when both sizes are set.
     */
    private int rawWidth = -1;
    private int rawHeight = -1;

    public int getRawHeight() {
        return rawHeight;
    }

    public void setRawHeight(int rawHeight) {
        this.rawHeight = rawHeight;
        Log.e(TAG, "setRawHeight " + rawHeight);
    }

    public int getRawWidth() {
        return rawWidth;
    }

    public void setRawWidth(int rawWidth) {
        this.rawWidth = rawWidth;
        Log.e(TAG, "setRawWidth " + rawWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.save();

        if (-1 != rawWidth && -1 != rawHeight) {
            // With raw size 720x1280 and bounds 360x640, both factors are 0.5, so a point at
            // (100,200) is drawn at (50,100).
            canvas.scale((getBounds().width() + 0.0f) / rawWidth, (getBounds().height() + 0.0f) / rawHeight);
        }
        for (Step s : stepDraws) {
            s.draw(canvas);

        }
        canvas.restore();
    }

    @Override
    public Drawable mutate() {
        // The copy starts with no steps of its own; it only gains strokes drawn after this call.
        HandPaintedDrawable d = new HandPaintedDrawable(getColor());
        d.setRawWidth(rawWidth);
        d.setRawHeight(rawHeight);
        mutates.add(d);
        return d;
    }

    public void hua(float x, float y, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // StepDraw copies the paint now, so later colour or size changes affect only the
                // strokes that follow.
                stepDraws.offer(new StepDraw(mPaint, new Path()));
                Step t = stepDraws.peekLast();
                if (t instanceof StepDraw) {
                    StepDraw stepDraw = (StepDraw) t;
                    stepDraw.path.moveTo(x, y);
                }
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                // Moves under 4 units on both axes are ignored, and mX, mY keep the last accepted
                // point.
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    t = stepDraws.peekLast();
                    if (t instanceof StepDraw) {
                        StepDraw stepDraw = (StepDraw) t;
                        // Uses the previous point as the control and the midpoint as the end,
                        // which smooths the curve between touch samples.
                        stepDraw.path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                        mX = x;
                        mY = y;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                t = stepDraws.peekLast();
                if (t instanceof StepDraw) {
                    StepDraw stepDraw = (StepDraw) t;
                    // Closes the gap from the last midpoint to the last accepted point.
                    stepDraw.path.lineTo(mX, mY);
                }

                break;
        }


        invalidateSelf();


        for (HandPaintedDrawable d : mutates) {
            d.hua(x, y, action);
        }
        if (mOnHuaListening != null) {
            // Both coordinates are multiplied by 720 / raw width; with a raw width of 360, (10,20)
            // is reported as (20,40).
            float tx = x * (720.0f / getRawWidth());
            float ty = y * (720.0f / getRawWidth());
            mOnHuaListening.onHua(tx, ty, action);
        }
    }


    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

    public int getPaintColor() {
        return mPaint.getColor();
    }

    public float getPaintSize() {
        return mPaint.getStrokeWidth();
    }

    public void setPaintSize(float size) {
        mPaint.setStrokeWidth(size);
    }

    public void clearScreen() {
        // Adds a step rather than dropping history; on replay it paints white over all earlier
        // steps.
        stepDraws.offer(new StepClear());
        invalidateSelf();
    }

    private OnHuaListening mOnHuaListening;

    public void setOnHuaListening(OnHuaListening l) {
        this.mOnHuaListening = l;
    }
}
