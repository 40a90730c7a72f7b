/*
 * Turns a stock SeekBar upright by swapping width and height when it is measured and sized and by
 * rotating the canvas before the stock drawing. Touches are mapped to progress here, so this class
 * also sends the start and stop drag callbacks itself.
 */
package com.prinotia.libs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的 SeekBar：底部为 0，顶部为 max，仍然通知开始和结束拖动
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Kept because this class handles touches itself, so only it can send onStartTrackingTouch and
	 * onStopTrackingTouch.
	 */
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped so that the superclass lays its track out along this view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measured with swapped specs, so its result is swapped back to give a tall
		// view.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree turn the track would lie above the view; shifting by the height
		// brings it back, with progress 0 at the bottom.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromY(event.getY());
			// 往下执行：拖动被取消时也通知结束拖动
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void setProgressFromY(float y) {
		// Example with max 100 and height 400: y 100 gives 100 - 25 = 75, y 0 gives 100, and y 400
		// gives 0.
		setProgress(getMax() - (int) (getMax() * y / getHeight()));
		// Runs the size handling again with the current size, which is passed on to the superclass
		// swapped, so it can place the thumb for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
