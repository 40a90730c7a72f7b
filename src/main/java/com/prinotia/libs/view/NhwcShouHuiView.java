/*
 * An ImageView that shows a HandPaintedDrawable on a white background and keeps the drawable
 * informed of the view's measured size.
 */
package com.prinotia.libs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prinotia.view.handpainted.HandPaintedDrawable;

public class NhwcShouHuiView extends ImageView {
	
	public NhwcShouHuiView(Context context) {
		super(context);
		initSelf();
	}
	
	public NhwcShouHuiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSelf();
	}
	
	public NhwcShouHuiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSelf();
	}
	
	HandPaintedDrawable mHandPaintedDrawable;
	
	private void initSelf(){
		// The drawable is built once per view and exposed through getHandPaintedDrawable, so
		// callers work on the same instance that is displayed.
		mHandPaintedDrawable= new HandPaintedDrawable(0);
		setBackgroundColor(0xffffffff);
		setImageDrawable(mHandPaintedDrawable);
	}
	
	public HandPaintedDrawable getHandPaintedDrawable(){
		return mHandPaintedDrawable;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after every measure pass, so the drawable tracks later size changes as well as the
		// first layout.
		mHandPaintedDrawable.setRawWidth(getMeasuredWidth());
		mHandPaintedDrawable.setRawHeight(getMeasuredHeight());
	};
}
