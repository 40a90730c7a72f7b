/*
 * A palette view that holds pen state (color, size and a type of -1) and reports it through one
 * OnPenChangedListener. Clicking a grid cell sets the color and tints the pen button; releasing
 * the vertical seek bar sets the size. Both report to the listener, and both are ignored while the
 * view is disabled. setPenColor and setPenSize change the state without notifying. initSelf fills
 * the grid with seven colors and an eraser marker, then clicks the first cell so the starting
 * color matches the grid.
 */
package com.prinotia.libs.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.prinotia.R;

public class NhwcChatPen extends LinearLayout implements AdapterView.OnItemClickListener,
		SeekBar.OnSeekBarChangeListener {

	public static interface OnPenChangedListener{
		void onPenChanged(int penColor,int penSize,int penType);
	}
	private OnPenChangedListener mOnPenChangedListener;
	public void setOnPenChangedListener(OnPenChangedListener l){
		this.mOnPenChangedListener= l;
	}
	/**
	 * Sends the current values and does nothing until a listener is set, so the click made during
	 * construction reports nothing.
	 */
	public void callOnPenChanged(){
		if(mOnPenChangedListener!=null){
			mOnPenChangedListener.onPenChanged(defaultPenColor, defaultPenSize, defaultPenType);
		}
	}
	
	public NhwcChatPen(Context context) {
		super(context);
		initSelf();
	}
	
	public NhwcChatPen(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSelf();
	}
	
	private ImageView btnPen;
	private InAdapter adapter;
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
	
	private int defaultPenSize= 1;
	/**
	 * Opaque black only until initSelf's first click replaces it with the first palette color.
	 */
	private int defaultPenColor= 0xff000000;
	private int defaultPenType= -1;
	public void setPenColor(int color){
		defaultPenColor= color;
		setAllPenColor(defaultPenColor);
	}
	public void setPenSize(int size){
		defaultPenSize= size;
	}
	
	
	private void initSelf(){
		
		View.inflate(getContext(), R.layout.nhwc_draw_view_pen, this);
		GridView gv= (GridView) findViewById(R.id.gridView1);
		adapter= new InAdapter(getContext());
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(this);
		
		VerticalSeekBar seekBar= (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
		seekBar.setOnSeekBarChangeListener(this);
		
		btnPen= (ImageView) findViewById(R.id.btn_qianbi);
		
		adapter.add(Color.parseColor("#ff4a3c"));
		adapter.add(Color.parseColor("#f97e3a"));
		adapter.add(Color.parseColor("#ffe403"));
		adapter.add(Color.parseColor("#81ee0b"));
		adapter.add(Color.parseColor("#07c7f7"));
		adapter.add(Color.parseColor("#0e76f5"));
		adapter.add(Color.parseColor("#000000"));
		// -1 marks the eraser cell rather than a color; choosing it makes -1 the pen color passed
		// to the listener.
		adapter.add(-1);
		// Clicks position 0 with the current time as id and no view; this works because
		// onItemClick never reads its view argument.
		gv.performItemClick(null, 0, System.currentTimeMillis());
	}

	public void hidePenSizeList(){
		//TODO: 应该有一个pen size 列表弹出效果
	}
	
	private void setAllPenColor(int color) {
		// TODO: 笔画颜色ImageView
	}
	public class InAdapter extends ArrayAdapter<Integer>{

		public InAdapter(Context context) {
			super(context, -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView= View.inflate(getContext(), R.layout.nhwc_draw_colorlist_item, null);
			}
			ImageView img= (ImageView) convertView.findViewById(R.id.imageView1);
			Integer color= getItem(position);
			// Auto-unboxes the Integer. The eraser cell gets its own image on a transparent
			// background; every other cell shows its color as the background behind the pen
			// selector image.
			if(-1==color){
				img.setImageResource(R.drawable.nhwc_draw_btn_xiangpi_selector);
				img.setBackgroundColor(0);
			}else{
				img.setImageResource(R.drawable.nhwc_draw_pen_color_selector);
				img.setBackgroundColor(color);
			}
			return convertView;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(!isEnabled()){
			return;
		}
		// Unboxes the clicked cell's Integer, which is -1 for the eraser.
		defaultPenColor= adapter.getItem(position);
		btnPen.setBackgroundColor(defaultPenColor);
		callOnPenChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(!isEnabled()){
			return;
		}
		// Size is read only when the drag ends, so intermediate progress values do not reach the
		// listener.
		defaultPenSize= seekBar.getProgress();
		callOnPenChanged();
	}

}
