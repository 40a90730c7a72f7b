/*
 * A row of dot ImageViews, one per PagerAdapter item, meant to act as the ViewPager's selection
 * listener. setAdapter and a data-set observer rebuild the dots whenever the adapter's data
 * changes. onItemSelected disables the selected dot, enables the rest, and tells the adapter
 * whether the last page is showing, which ViewPager reads when deciding to exit.
 */
package com.prinotia.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PagerIndicator extends LinearLayout implements
		AdapterView.OnItemSelectedListener {
	
	DataSetObserver mObserver= new DataSetObserver() {
		@Override
		public void onChanged() {
			mItemCount=mAdapter.getCount();
			resetView();
		}
	};
	ViewPager.PagerAdapter mAdapter;
	int mItemCount;
	
	public PagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Unregisters from the previous adapter first so its changes stop rebuilding this view; the
	 * new adapter must not be null.
	 */
	public void setAdapter(ViewPager.PagerAdapter adapter){
		if(mAdapter!=null){
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter=adapter;
		mItemCount=mAdapter.getCount();
		mAdapter.registerDataSetObserver(mObserver);
		resetView();
	}
	
	public void resetView(){
		
		removeAllViews();
		for(int i=0;i<mItemCount;i++){
			ImageView dot= new ImageView(getContext());
			// -2 is WRAP_CONTENT, and each dot gets 5 px margins on every side.
			addView(dot, new LinearLayout.LayoutParams(-2, -2){{
				setMargins(5, 5, 5, 5);
			}});
		}
	}

	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		for(int i=0;i<mItemCount;i++){
			View imageView=getChildAt(i);
			if(i==position){
				imageView.setEnabled(false);
			}else{
				imageView.setEnabled(true);
			}
		}
		// With 4 items, selecting position 3 marks the end item; any other position clears the
		// flag.
		mAdapter.markEndItemSelected(position==mItemCount-1);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
