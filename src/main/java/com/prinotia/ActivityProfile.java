/*
 * Shows one user's profile: name, a score, a work count and a single-page pager listing that
 * user's pictures. onCreate reads the uid extra and calls reload, which sends a profile request
 * and a picture-list request; onMsg fills the views when each reply arrives. The root layout
 * reports height changes to onInputStatusChanged, which lets the owner edit the name and sends the
 * new name to the server when the keyboard closes.
 */
package com.prinotia;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talriren.protocol.AuthProtocol;
import com.talriren.protocol.WeeEntities;
import com.talriren.protocol.WeeProtocol;

import java.util.ArrayList;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

public class ActivityProfile extends AbsActivity{
	private static final String TAG = "ActivityProfile";
	
	private ImageButton ibHeaderIcon;	
	private EditText tvName;
	private TextView tvZuopin;
	private TextView tvDefen;
	private ListView listview;
	private PictureListAdapter adapter;
	private ViewPager mViewPager;
	private PagerTitleStrip mPagerTitleStrip;
	
	/**
	 * User id from the "uid" intent extra; -1 means the extra was absent.
	 */
	private long uid;
	WeeEntities.UserProfile profile;
	@Override
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is wrapped in a LinearLayout subclass only so that onSizeChanged can be
		// overridden to watch for the soft keyboard.
		LinearLayout proxy = new LinearLayout(this){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// a large growth in height means the soft keyboard was hidden
				boolean inputShown = !(h-oldh > 100);
				onInputStatusChanged(inputShown);
			}
		};
		View.inflate(this, R.layout.nhwc_profile, proxy);
		setContentView(proxy);
			
		ibHeaderIcon = (ImageButton)findViewById(R.id.img_touxiang);
        tvName = (EditText)findViewById(R.id.txt_name);
        tvZuopin = (TextView)findViewById(R.id.txt_zuopin);
        tvDefen = (TextView)findViewById(R.id.txt_defen);
        
        // Inflated without a parent because the pager adapter adds it to the ViewPager itself.
        listview = (ListView)View.inflate(this, R.layout.nhwc_album_common_listview, null);
        adapter = new PictureListAdapter(this);
        listview.setAdapter(adapter);	
        
        //viewpager始化
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mPagerTitleStrip = (PagerTitleStrip)findViewById(R.id.pagertitle);
		final ArrayList<View> views = new ArrayList<View>();		
		views.add(listview);		
		final ArrayList<String> titles = new ArrayList<String>();		
		titles.add("  作 品  ");		
		// Serves the fixed views list, one page per view, titled from the matching index of
		// titles.
		PagerAdapter mPagerAdapter = new PagerAdapter(){
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its view, so identity comparison is enough.
				return view == object;
			}
			@Override
			public int getCount() {
				return views.size();
			}
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}
			@Override
			public CharSequence getPageTitle(int position) {
				return titles.get(position);
			}
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};		
		mViewPager.setAdapter(mPagerAdapter); 
        
        
        // The -1 default is the marker for a missing uid, which closes the screen before any
        // request is sent.
        uid = getIntent().getLongExtra("uid", -1);
        if( -1==uid ){
        	Log.w(TAG, "error uid");		
    		finish();
        }else{
        	reload();
        }
	}
	
	/**
	 * Only the owner of the shown profile may edit: editing is enabled, and the colours change
	 * when input opens; when it closes, a non-empty name that differs from the stored one is
	 * written to the local profile and then sent as a ProfileModify.
	 */
	protected void onInputStatusChanged(boolean inputShown) {
		// getMyProfile() is dereferenced here, so it must return a profile whenever the layout
		// size changes.
		if( getMyProfile().uid==uid ){
			this.tvName.setEnabled(true);
			if( inputShown ){
				tvName.setBackgroundResource( R.drawable.edit_text_focus );
				tvName.setTextColor(Color.WHITE);
			}else{
				tvName.setBackgroundResource( R.drawable.edit_text_normal );
				tvName.setTextColor(Color.BLACK);
				
				String txtName = tvName.getText().toString();
				String proName = getMyProfile().name;
				if( txtName.length() > 0 
						&& !txtName.equals(proName) ){
					WeeEntities.UserProfile myProfile = getMyProfile();
					myProfile.name = txtName;
					setMyProfile(myProfile);
					
					AuthProtocol.ProfileModify c2s = new AuthProtocol.ProfileModify();
					c2s.question = myProfile;					
					write(c2s);
				}
			}
		}else{
			tvName.setEnabled(false);
			tvName.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Sends both requests at once; the progress dialog stays up until the profile reply arrives in
	 * onMsg.
	 */
	private void reload(){		
		showProgressDialogInAnyThread("加载中...");
		{
			AuthProtocol.Profile c2s = new AuthProtocol.Profile();
			c2s.question = uid;
			write(c2s);
		}
		
		{
			GameProtocol.PictureList pictureList = new GameProtocol.PictureList();
			GameEntities.PictureListRequest question = new GameEntities.PictureListRequest();
			// Requests the newest 100 pictures from offset 0 for this uid.
			question.from = 0;
			question.limit = 100;
			question.uid = uid;
			question.order = GameEntities.PictureListRequest.ORDER_NEW;
			pictureList.question = question;
			write(pictureList);
		}		
	}
	
	@Override
	public boolean onMsg(String type, long from, WeeProtocol.ProtocolMessage msg) {
		if( msg instanceof AuthProtocol.Profile ){
			AuthProtocol.Profile pp = (AuthProtocol.Profile)msg;
			profile = pp.answer;
			tvName.setText(""+profile.name);				
			// The score comes from the local gamer properties, defaulting to 0, not from the
			// loaded profile.
			int score = nhwc.getGamePropertyValue(GameEntities.GamerProperty.TYPE_HOLD_SCORE, 0);
			tvDefen.setText("我的总得分 "+score);
			dismissProgressDialogInAnyThread();
		}	
		
		if (msg instanceof GameProtocol.PictureList) {
			final GameProtocol.PictureList pl = (GameProtocol.PictureList) msg;
			GameEntities.PictureListResponse answer = pl.answer;	
			// When data is null, both the count label and the list keep their previous contents.
			if( null != answer.data ){
				
				tvZuopin.setText("我的作品（"+answer.data.size()+"）");
					
				// The adapter is cleared first, so each reply replaces the list and does not
				// append to it.
				this.adapter.clear();				
				for (GameEntities.PictureData p : answer.data) {
					this.adapter.add(p);
				}	
			}			
		}
		
		// Every message is also passed on to the base class, including the two handled above.
		return super.onMsg(type, from, msg);
	}
}
