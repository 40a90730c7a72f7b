/*
 * Lists game user profiles as rows with a fixed icon and the user's name. The signed-in user's
 * name is drawn in red and everyone else's in green. searchUser looks up a profile by uid over the
 * same items.
 */
package com.prinotia.libs.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotia.NhwcContext;
import com.prinotia.R;
import com.talriren.protocol.WeeEntities;

public class NhwcGameUsersAdapter extends ArrayAdapter<WeeEntities.UserProfile> {

	public NhwcGameUsersAdapter(Context context) {
		super(context, -1);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView= View.inflate(getContext(), R.layout.nhwc_draw_userlist_item, null);
		}
		TextView tvName= (TextView) convertView.findViewById(R.id.textView1);
		ImageView imgIcon= (ImageView) convertView.findViewById(R.id.imageView1);
		
		WeeEntities.UserProfile item= getItem(position);
		
		// The application context must be an NhwcContext or the cast throws; its getMyUid is
		// compared with each row's uid.
		NhwcContext n= (NhwcContext) getContext().getApplicationContext();
		boolean isCurUser= n.getMyUid()==item.uid;
		
		imgIcon.setImageResource(R.drawable.four);
		// Concatenating with "" shows "null" for a missing name instead of throwing.
		tvName.setText(""+item.name);
		tvName.setTextColor(isCurUser?Color.RED:Color.parseColor("#738f30"));
		
		return convertView;
	}
	
	/**
	 * Linear scan in adapter order; returns the first profile whose uid matches, or null when none
	 * does.
	 */
	public WeeEntities.UserProfile searchUser(long uid){
		for(int i=0;i<getCount();i++){
			WeeEntities.UserProfile item= getItem(i);
			if(uid==item.uid){
				return item; 
			}
		}
		return null;
	}
	
	
}
