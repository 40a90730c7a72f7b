/*
 * A Gallery that moves one page per fling by turning the fling into a DPAD key press, and that can
 * report an exit when the user flings forward on the last page. PagerAdapter serves a fixed array
 * of views and carries the end-page flag set by PagerIndicator. setAdapter must be called before
 * any fling, because onFling reads that adapter.
 */
package com.prinotia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;

public class ViewPager extends Gallery {

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// True when the finger moved right, which means going back a page; equal x values fall to
		// the forward branch.
		return e2.getX() > e1.getX();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		int keyCode;
		if (isScrollingLeft(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			if(mAdapter.isEndItemSelected()){
				//已在最后一项时再滑动一下，通知退出
				if(e1.getX()-e2.getX()>80){
					if(mOnPagerExitListener!=null){
						mOnPagerExitListener.onExit();
					}
				}
			}
		}
		// The fling velocity is dropped, so a fling of any speed becomes a single one-item key
		// move.
		this.onKeyDown(keyCode, null);

		return true;
	}
	
	OnPagerExitListener mOnPagerExitListener;
	public void setOnPagerExitListener(OnPagerExitListener l){
		mOnPagerExitListener=l;
	}
	public static interface OnPagerExitListener{
		public void onExit();
	}
	
	public static class PagerAdapter extends ArrayAdapter<View>{
		
		Context mContext;
		
		private final View[] views;	
		public PagerAdapter(Context context,View... views) {
			super(context, -1);
			mContext= context;
			this.views= views;
		}
		@Override
		public int getCount() {
			return views.length;
		}
		boolean isEndItemSelected;
		public void markEndItemSelected(boolean isEnabled){
			isEndItemSelected= isEnabled;
		}
		public boolean isEndItemSelected(){
			return isEndItemSelected;
		}
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// Returns the stored view itself and ignores convertView, so each page is always the
			// same instance.
			return getItem(position);
		}
		
		@Override
		public View getItem(int position) {
			
			return views[position];
		}
	}
	
	PagerAdapter mAdapter;
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter= adapter;
	}
	
}
