/*
 * Shows chat lines in a ListView through an ArrayAdapter of username and content pairs, and
 * follows the newest line only while the user is not scrolling. A scroll listener keeps
 * listViewIsIdle current. insertMessage appends a line and, when that flag is set, scrolls to the
 * last row. flushInAnyThread posts a refresh to the main looper so callers off the UI thread can
 * redraw the list.
 */
package com.prinotia.libs.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotia.R;

import java.lang.reflect.Method;

public class NhwcChatList {
	
	private ArrayAdapter<ChatMessage> mAdapter;
	ListView listView;
	/**
	 * Starts true, so inserts scroll to the bottom before any scroll event has arrived.
	 */
	boolean listViewIsIdle= true;
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	public NhwcChatList(ListView listView){
		this.listView= listView;
		initSelf();
	}
	public static class ChatMessage{
		public String username;
		public String content;
		
		public ChatMessage(int colorID,String username,String content){
			this.username= username;
			this.content= content;
		}
	}
	
	private void initSelf(){
		
		
		// The -1 resource id is never used, because the overridden getView inflates its own row
		// layout and does not call the base version.
		mAdapter = new ArrayAdapter<ChatMessage>(listView.getContext(), -1) {
			
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				
				if(convertView==null){
					convertView= View.inflate(getContext(),R.layout.nhwc_draw_chatlist_item, null);
					convertView.setOnClickListener(null);
				}
				TextView tvMsg= (TextView) convertView.findViewById(R.id.textView1);
				ChatMessage cm= getItem(position);
				// Row text is the username, a full-width colon, then the content, for example
				// "a：b".
				tvMsg.setText(cm.username+"："+cm.content);
				return convertView;
			}
		};
		listView.setAdapter(mAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any non-idle state, dragging or flinging, turns auto-scroll off until the list
				// settles again.
				listViewIsIdle= scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
	}
	
	public void insertMessage(int colorID,String username,String content){
		ChatMessage chatMessage= new ChatMessage(colorID, username, content);
		mAdapter.add(chatMessage);
		// Read after add, so a list that now holds 5 rows targets index 4; the count>0 guard keeps
		// the index at 0 on an empty list.
		int count=listView.getCount();
		if(listViewIsIdle){
			try{
			// smoothScrollToPosition is looked up by reflection; if the lookup or the call throws,
			// the list jumps to the same row with setSelection instead.
			Method m=listView.getClass().getMethod("smoothScrollToPosition", int.class);
			m.invoke(listView, count>0?(count-1):0);
			}catch (Exception e) {
				listView.setSelection(count>0?(count-1):0);
			}
		}
	}

	public void flushInAnyThread() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
		
	}
	public void clear() {
		mAdapter.clear();
	}

}
