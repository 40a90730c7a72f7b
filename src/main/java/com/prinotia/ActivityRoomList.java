/*
 * Shows the home screen, with a list of rooms and a list of players that can be swapped into one
 * ListView. While the activity is resumed and connected, a background executor sends room-list and
 * online-list requests every 15 seconds when the screen is on, and onMsg rebuilds the matching
 * adapter from each reply. Rooms hold at most four members: a row click or the quick button opens
 * ActivityGame with the room id. Invites sent from the player list start a 30-second countdown per
 * player. Incoming invite, join-room and notice pushes are shown as dialogs or open the game.
 */
package com.prinotia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import client.WeeClient;

import com.prinotia.util.SoundManager;
import com.prinotia.util.TimeConverter;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.talriren.protocol.AuthProtocol;
import com.talriren.protocol.ChatProtocol;
import com.talriren.protocol.WeeEntities;
import com.talriren.protocol.WeeProtocol;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

public class ActivityRoomList extends AbsActivity implements AdapterView.OnItemClickListener{
	
	public static final String TAG = "ActivityRoomList";
	private InnerAdapter adapter;
	private InnerOnlineAdapter adapteronline;
	
	private ListView listView;	
	/**
	 * A new polling executor is created on each resume and shut down on pause.
	 */
	private ScheduledExecutorService flushRoomThread;	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first BACK press disconnects the client, closes the activity and consumes the event;
		// other keys, and repeated BACK events, go to the default handling.
		boolean retValue = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){//返回键
			nhwc.getWeeClient().disconnect(true);			
			finish();
		}else{
			retValue = super.onKeyDown(keyCode, event);
		}
		
		return retValue;
	}
	
	@Override
	protected void onDestroy() {
		// Stopping all sounds also ends the background music started in onCreate.
		super.onDestroy();
		
		//清除声音
		SoundManager.stopAll();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //设置背景音乐
		SoundManager.play(this, R.raw.music1, 1000);
		
		UmengUpdateAgent.update(this);
		// Auto popup is turned off, so only the listener below decides when the update dialog is
		// shown.
		UmengUpdateAgent.forceUpdate(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);		
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				public void onUpdateReturned(int updateStatus,
				UpdateResponse updateInfo) {
				switch (updateStatus) {
				// Only status 0 shows the dialog; every other status is ignored.
				case 0:
					UmengUpdateAgent.showUpdateDialog(ActivityRoomList.this, updateInfo);
					break;
				default:
					break;
				}
			}
		});
						
		pm = (PowerManager)getSystemService(POWER_SERVICE);
		setContentView(R.layout.nhwc_home);
		
		this.listView = (ListView)this.findViewById(android.R.id.list);
		adapter = new InnerAdapter(this);
		adapteronline = new InnerOnlineAdapter(this);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);

		txt_money_sum = (TextView)findViewById(R.id.txt_money_sum);
		
		// Calling onNewIntent by hand runs the connection check at launch as well as when a new
		// intent is delivered.
		this.onNewIntent(this.getIntent());
	}
	
	 /**
	  * Used by the polling task to skip requests while the screen is off.
	  */
	 private PowerManager pm;

	private TextView txt_money_sum;

	@Override
	//显示游戏金币
	protected void onReloadGamerProperties() {
		super.onReloadGamerProperties();
		
		// Shows the money property, or 0 if it is absent.
		txt_money_sum.setText( ""+ nhwc.getGamePropertyValue(GameEntities.GamerProperty.TYPE_HOLD_MONEY, 0));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if( !nhwc.isConnected() ){
			Intent dst = new Intent(this, ActivityLogin.class);
			dst.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);	
			if( null != intent ){
				// The flag defaults to true and is forwarded only when it is explicitly false.
				boolean auto_login = intent.getBooleanExtra("extra_auto_login", true);
				if( !auto_login ){
					dst.putExtra("extra_auto_login", false);
				}
			}
			startActivity(dst);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( nhwc.isConnected() ){
			// Single-threaded, first run after 1 second, then every 15 seconds; writes therefore
			// happen off the main thread. Nothing is scheduled while disconnected.
			flushRoomThread = Executors.newScheduledThreadPool(1);
			flushRoomThread.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					boolean screenOn = pm.isScreenOn();
					if( screenOn ){
						ActivityRoomList.this.write(new ChatProtocol.GroupList());
						AuthProtocol.Onlines onlines = new AuthProtocol.Onlines();
						onlines.question = 0;
						ActivityRoomList.this.write(onlines);
					}
				}
			}, 1, 15, TimeUnit.SECONDS);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// shutdownNow stops the periodic task; the field keeps the dead executor until the next
		// resume replaces it.
		if( null != flushRoomThread ){	
			flushRoomThread.shutdownNow();
		}
	}
	
	@Override
	protected boolean useMenu() {
		return true;
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_profile:{
			WeeEntities.UserProfile pp = getMyProfile();
			if (pp != null) {
				Intent intent = new Intent(this, ActivityProfile.class);
				intent.putExtra("uid", pp.uid);
				this.startActivity(intent);		
			}else {
				Log.w(TAG, "your profile not found.");
			}
		}break;
		
		case R.id.btn_room_list:{
			// Both lists share the one ListView; switching only swaps the adapter, and each
			// adapter keeps its own data.
			this.listView.setAdapter(adapter);
		}break;	

		case R.id.btn_online_list:{
			this.listView.setAdapter(adapteronline);
		}break;	
		
		case R.id.btn_zhanting:{
			Intent intent = new Intent(this, ActivityAlbum.class);
			this.startActivity(intent);
		}break;
			
		case R.id.nhwc_quick_btn:{
			// Quick join scans the rooms in list order and keeps the first room in each of three
			// groups: one member, two or three members, and empty. Rooms with four or more members
			// are skipped.
			synchronized(adapter){								
				WeeEntities.GroupProfile best1 = null,best2 = null,best3 = null;
				for(int i=0; i<adapter.getCount(); i++){
					WeeEntities.GroupProfile t = adapter.getItem(i);
					if( 0==t.members.size() ){	
						if( null == best3 ){
							best3 = t;
						}
					}else if( 1==t.members.size() ){							
						if( null == best1 ){
							best1 = t;
						}
					}else if( t.members.size() < 4 ){
						if( null == best2 ){
							best2 = t;
						}
					}
				}				
				// The room with one member wins, then two or three, then empty; for example, sizes
				// [0, 3, 1] pick the third room, and [0, 4] pick the first.
				WeeEntities.GroupProfile item = best1;
				if( null==item ){
					item = best2;
				}
				if( null==item ){
					item = best3;
				}				
				if( null != item){
					Intent intent = new Intent(this, ActivityGame.class);					
					intent.putExtra("gid", item.id);
					this.startActivity(intent);
					
				}else{
					Toast.makeText(this, "没有可以进入的房间", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		
		
		default:break;
		}
	}
	
	private static class InnerAdapter extends ArrayAdapter<WeeEntities.GroupProfile>{
		public InnerAdapter(Context context) {
			// No layout resource is passed because getView inflates its own row layout.
			super(context, -1);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if( null == view ){
				view = View.inflate(getContext(), R.layout.nhwc_home_roomlist_item, null);
			}
			
			try {
				WeeEntities.GroupProfile item = getItem(position);								
				TextView roomIndexView = (TextView)view.findViewById(R.id.textView1);
				TextView roomDescView = (TextView)view.findViewById(R.id.textView2);
				// Shows the name and the member count over a fixed capacity of 4, for example
				// "Room        2/4".
				roomIndexView.setText(String.format("%s        %s/%s", item.name, item.members.size(), 4));
				roomDescView.setText(item.members.size() < 4? "房间未满" : "房间已满");
				
	    		int currentMemberCount = item.members.size();
	    		ImageView[] users = new ImageView[]{
	    			(ImageView)view.findViewById(R.id.imageView1),
	    			(ImageView)view.findViewById(R.id.imageView2),
	    			(ImageView)view.findViewById(R.id.imageView3),
	    			(ImageView)view.findViewById(R.id.imageView4)
	    		};
	    		// Recycled rows keep the old avatar state, so all four slots are reset to gray
	    		// before the first members are highlighted.
	    		for(int i=0; i<users.length; i++) {
	    			users[i].setImageResource(R.drawable.tx_gray);
	    			users[i].setBackgroundResource(R.drawable.nhwc_tx);
				}	    		
	    		// A member count above four would index past the four slots; the exception is
	    		// caught below, leaving the row partly updated.
	    		for(int i=0; i<currentMemberCount; i++) {
	    			users[i].setBackgroundResource(R.drawable.nhwc_border_yellow); 
	    			users[i].setImageResource(R.drawable.tx);	    			
				}
			}catch(Exception e) {e.printStackTrace(); };				
			return view;
		}		
	}
	
	private static class InnerOnlineAdapter extends ArrayAdapter<WeeEntities.UserProfile> implements Runnable{
		/**
		 * Maps an invited uid to the elapsedRealtime at which the invite was sent; the entry
		 * drives that row's countdown.
		 */
		Map<Long, Long> invitingData = new HashMap<Long, Long>();
		Handler mainHandler = new Handler(Looper.getMainLooper());;
		public InnerOnlineAdapter(Context context) {
			super(context, -1);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if( null == view ){
				view = View.inflate(getContext(), R.layout.nhwc_home_onlinelist_item, null);
				// The listener is attached only when a row is inflated; it reads the profile from
				// the button tag, which is reset on every bind, so recycled rows invite the player
				// they currently show.
				view.findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WeeEntities.UserProfile tmp = (WeeEntities.UserProfile)v.getTag();						
						GameProtocol.GameInvite invite = new GameProtocol.GameInvite();
						invite.question = tmp.uid;	
						WeeClient c = ((NhwcContext)getContext().getApplicationContext()).getWeeClient();
						c.write(invite);
						invitingData.put(tmp.uid, SystemClock.elapsedRealtime());
						notifyDataSetChanged();
					}
				});
			}
			
			Button btnInvite = (Button)view.findViewById(R.id.btn_invite);
			TextView txtTimer = (TextView)view.findViewById(R.id.txt_timer);
			TextView txtOnlineState = (TextView)view.findViewById(R.id.textView2);
			TextView txtRank = (TextView)view.findViewById(R.id.textView3);
			ImageView imgTouXiang = (ImageView)view.findViewById(R.id.imageView1);
			try {
				WeeEntities.UserProfile item = getItem(position);								
				TextView roomIndexView = (TextView)view.findViewById(R.id.textView1);
				roomIndexView.setText(item.name);
				NhwcContext nhwc = (NhwcContext) getContext().getApplicationContext();
				btnInvite.setTag(item);
				
				// The rank shown is the local player's rank property, the same for every row.
				txtRank.setText(""+nhwc.getGamePropertyValue(GameEntities.GamerProperty.TYPE_HOLD_RANK, 0));
				
	    		if( item.online ){	    			
	    			imgTouXiang.setBackgroundResource(R.drawable.nhwc_border_yellow);	    			
	    			txtOnlineState.setText("当前在线");
	    		}else{
	    			imgTouXiang.setBackgroundResource(R.drawable.nhwc_tx);	    			
	    			CharSequence online_state = TimeConverter.easyString(item.last_online);
	    			txtOnlineState.setText("上次在线："+online_state);
	    		}
	    		
	    		// Seconds left equal 30 minus the whole seconds since the invite was sent; an
	    		// invite made 12.4 s ago gives 30 - 12 = 18. For a uid with no entry the start
	    		// time is 0, so the value is normally negative and the button is shown.
	    		long secondsLeft = 30 - (SystemClock.elapsedRealtime()-(invitingData.containsKey(item.uid)?invitingData.get(item.uid):0))/1000;
	    		if( secondsLeft >= 0 ){	    			
	    			txtTimer.setText(""+secondsLeft );
	    			btnInvite.setVisibility(View.GONE);
	    			txtTimer.setVisibility(View.VISIBLE);
	    			
	    			//每100毫秒刷新一次
	    			parent.removeCallbacks(this);
	    			// Removing the pending callback first keeps only one redraw queued, however
	    			// many rows are counting down.
	    			parent.postDelayed(this, 100);
	    		}else{	    			
	    			btnInvite.setVisibility(View.VISIBLE);
	    			txtTimer.setVisibility(View.GONE);
	    			// An expired or missing invite entry is dropped, so the map holds only active
	    			// countdowns.
	    			invitingData.remove(item.uid);
	    			// This overrides the VISIBLE set above: offline players get no invite button.
	    			btnInvite.setVisibility( item.online ? View.VISIBLE : View.GONE );	    			
	    		}
			}catch(Exception e) {e.printStackTrace(); };
			
			return view;
		}

		@Override
		public void run() {
			notifyDataSetChanged();			
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// The same listener serves both adapters, so clicks on player rows are ignored.
		if (parent.getAdapter() != adapter) {
			return; // 在线玩家列表的行不是房间
		}
		Intent intent = new Intent(this, ActivityGame.class);
		WeeEntities.GroupProfile item = adapter.getItem(position);
		// A room opens only when its member list is present and has fewer than 4 entries; the
		// click sound plays after the game activity starts.
		if (item.members != null && item.members.size() < 4) {
			intent.putExtra("gid", item.id);
			this.startActivity(intent);	
			SoundManager.play(this, R.raw.list_item_click);
		}else {
			this.showToastInAnyThread("该房间已满，请选择其它房间^_^", true);
		}
	}
	
	@Override
	public boolean onMsg(String type, long from, WeeProtocol.ProtocolMessage msg) {		
		if (msg instanceof ChatProtocol.GroupList) {
			ChatProtocol.GroupList gl = (ChatProtocol.GroupList) msg;
			// Each room-list reply replaces the whole list.
			adapter.clear();
			for (WeeEntities.GroupProfile g : gl.answer) {
				adapter.add(g);
			}	
		}		
		
		if (msg instanceof AuthProtocol.Onlines) {
			AuthProtocol.Onlines onlines = (AuthProtocol.Onlines) msg;
			adapteronline.clear();
			if( onlines.answer != null ){
				for (WeeEntities.UserProfile g : onlines.answer) {
					// The player's own uid is left out of the online list.
					boolean isMe = g.uid == nhwc.getMyUid();
					if( isMe ) continue;
					adapteronline.add(g);
				}	
			}			
		}
		
		if( msg instanceof GameProtocol.PushInvite ){
			final GameProtocol.PushInvite invite = (GameProtocol.PushInvite)msg;
			// Ignore only closes the dialog; accept sends AgreeInvite with the inviter's uid and
			// then closes it.
			final NhwcDialog d = new NhwcDialog(this);
			d.setTitle("您收到新邀请"); 
			d.setContent(invite.data.inviterName+" 邀请您一起游戏");
			d.setLeftText("忽略").setRightText("接受");
			d.setLeftListener(new View.OnClickListener() {
				@Override public void onClick(View v) { d.dismiss(); }
			});
			d.setRightListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					GameProtocol.AgreeInvite agreeInvite = new GameProtocol.AgreeInvite();
					agreeInvite.question = invite.data.inviterUid;
					ActivityRoomList.this.write(agreeInvite);
					d.dismiss();
				}
			});
			d.show(); 
		}
		
		if(msg instanceof GameProtocol.PushJoinRoom){
			GameProtocol.PushJoinRoom push = (GameProtocol.PushJoinRoom)msg;			
			// The pushed value is the room id, passed to ActivityGame as "gid" just as a room
			// click does.
			long rid = push.data;			
			Intent intent = new Intent(this, ActivityGame.class);
			intent.putExtra("gid", rid);
			this.startActivity(intent);
		}
		
		if( msg instanceof GameEntities.Notice ){
			final GameEntities.Notice push = (GameEntities.Notice)msg;
			// Both buttons of a notice dialog only dismiss it.
			final NhwcDialog d = new NhwcDialog(this);
			d.setTitle(push.title); 
			d.setContent(push.content);
			d.setLeftText("忽略").setRightText("接受");
			d.setLeftListener(new View.OnClickListener() {
				@Override public void onClick(View v) { d.dismiss(); }
			});
			d.setRightListener(new View.OnClickListener() {
				@Override public void onClick(View v) { d.dismiss(); }
			});
			d.show(); 
		}
		// All messages also reach the base class handler, whether or not one of the blocks above
		// handled them.
		return super.onMsg(type, from, msg);
	}

	@Override
	public void onError(int error) {
	}
}
