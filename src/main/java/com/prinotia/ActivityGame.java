/*
 * Runs one draw-and-guess room: it joins a server group on creation, then reacts to pushed
 * protocol messages in onMsg to switch between drawer and guesser, replay remote strokes, run a
 * countdown, list members and show gift animations. When this user is the drawer, touches on the
 * drawing view are drawn locally and, through the drawable's onHua callback, sent to the room as
 * touch actions. Pen changes and screen clears are also sent as actions. The mIsRoomMainRole flag
 * is the shared state that decides touch handling, outgoing strokes, clearing, and which pushed
 * draw messages are applied. Pressing back sends a group-left request before the screen closes.
 */
package com.prinotia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotia.libs.view.NhwcChatList;
import com.prinotia.libs.view.NhwcChatPen;
import com.prinotia.libs.view.NhwcGameUsersAdapter;
import com.prinotia.libs.view.NhwcShouHuiView;
import com.prinotia.util.PersistTool;
import com.prinotia.util.SoundManager;
import com.prinotia.view.handpainted.OnHuaListening;
import com.talriren.protocol.ChatProtocol;
import com.talriren.protocol.WeeEntities;
import com.talriren.protocol.WeeProtocol;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

public class ActivityGame extends AbsActivity implements View.OnTouchListener,
		OnHuaListening {

	private static final String TAG = "GameActivity";

	/**
	 * Dialog id that onCreateDialog turns into a generic progress dialog.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private Button mBtnMsgSend;
	private NhwcChatList mNhwcChatList;
	private NhwcChatPen mNhwcChatPen;

	private NhwcShouHuiView mNhwcShouHuiView;
	private EditText mTvMsgContent;
	private TextView mTime;
	private TextView mQuestion;
	/**
	 * True while this user is the drawer for the current round. It is set by the role methods and
	 * by the game-start push.
	 */
	private boolean mIsRoomMainRole = false;
	private GridView mRoomUsers;
	private NhwcGameUsersAdapter mRoomUsersAdapter;
	private TextView mTvTitle;
	private Button mBtnFlower;
	/**
	 * Room group id, read from the intent extra "gid" (-1 if absent) on joinRoom's worker thread.
	 * Until that runs it holds the default 0, and every outgoing guess, draw or flower message
	 * carries it.
	 */
	protected long roomGid;

	/**
	 * Countdown driven by self-posted messages whose arg1 is the seconds remaining. It shows
	 * arg1-1, clamped at 0, and re-posts arg1-1 one second later. Starting at 3, it shows 2, 1, 0,
	 * then 0 again for arg1=0, then posts -1, which fails the check and ends the loop.
	 */
	private Handler mGameTimeHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 >= 0) {
				int showSecond = msg.arg1 - 1;
				if (showSecond < 0) {
					showSecond = 0;
				}
				mTime.setText("" + showSecond);

				Message tagMsg = this.obtainMessage(0, msg.arg1 - 1, 0);
				sendMessageDelayed(tagMsg, 1000);
			}
		};
	};
	
	
	/**
	 * Returns false, turning off the base activity's auto-ping support for this screen.
	 */
	@Override
	protected boolean supportAutoPing() {
		return false;
	}

	/**
	 * Drawer mode: the drawing view becomes clickable, the pen picker is enabled, and the flower
	 * button is hidden.
	 */
	public void becomeRoomMainRole() {
		mNhwcShouHuiView.setClickable(true);
		mIsRoomMainRole = true;
		mNhwcChatPen.setEnabled(true);
		mBtnFlower.setVisibility(View.GONE);
	}

	/**
	 * Guesser mode, the reverse of becomeRoomMainRole: drawing is disabled and the flower button
	 * is shown.
	 */
	public void becomeRoomUnMainRole() {
		mNhwcShouHuiView.setClickable(false);
		mIsRoomMainRole = false;
		mNhwcChatPen.setEnabled(false);
		mBtnFlower.setVisibility(View.VISIBLE);
	}

	/**
	 * Joins the room group off the UI thread behind a progress dialog. If group_join throws, the
	 * user sees a toast and the screen finishes.
	 */
	private void joinRoom() {
		AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected void onPreExecute() {
				showProgressDialogInAnyThread("正在加入房间...");
			};

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					roomGid = getIntent().getLongExtra("gid", -1);
					nhwc.getWeeClient().group_join(roomGid);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dismissProgressDialogInAnyThread();
				if (!result) {
					showToastInAnyThread("加入房间失败！", true);
					finish();
				}
			}
		};
		task.execute(1);
	}

	/**
	 * Leaves the room group off the UI thread, then finishes through the superclass whether or not
	 * group_left succeeded; a failure is only logged.
	 */
	private void exitRoom() {
		AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected void onPreExecute() {
				showProgressDialogInAnyThread("正在离开房间...");
			};

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					// Reads the id from the intent again rather than using roomGid.
					long gid = getIntent().getLongExtra("gid", -1);
					nhwc.getWeeClient().group_left(gid);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dismissProgressDialogInAnyThread();
				ActivityGame.super.finish();
			}
		};
		task.execute(1);
	}

	/**
	 * The first back press starts exitRoom and consumes the event, so the screen closes only after
	 * the leave request returns. Repeated back events and all other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			exitRoom();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nhwc_draw);
		// Views must be looked up in initUI before bindEvent attaches listeners to them. Joining
		// comes last, once the UI can receive pushes.
		initDataBeforeUI();
		initUI();
		bindEvent();

		joinRoom();
	}

	/**
	 * Refreshes the flower button label and the money and gained-flower totals from the current
	 * gamer properties, defaulting each to 0.
	 */
	@Override
	protected void onReloadGamerProperties() {
		super.onReloadGamerProperties();
		int flower_count = nhwc.getGamePropertyValue(GameEntities.GamerProperty.TYPE_HOLD_FLOWER, 0);
		mBtnFlower.setText("送花(" + flower_count + ")");
		
		TextView txtMoney = (TextView) findViewById(R.id.txt_money_sum);
		txtMoney.setText(""+nhwc.getGamePropertyValue(GameEntities.GamerProperty.TYPE_HOLD_MONEY, 0));
		TextView txtFlower = (TextView) findViewById(R.id.txt_flower_sum);
		txtFlower.setText(""+nhwc.getGamePropertyValue(GameEntities.GamerProperty.TYPE_GAIN_FLOWER, 0));
		
	};

	/**
	 * Flower button: sends one SendFlower for the room unless the held flower count is 0 or less.
	 * The pencil button and the pen group toggle each other's visibility.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_flower:
			int flower_count = nhwc.getGamePropertyValue(GameEntities.GamerProperty.TYPE_HOLD_FLOWER, 0);
			if (flower_count <= 0) {
				showToastInAnyThread("你已经没花了，请通过金币兑换", true);
				break;
			}
			GameProtocol.SendFlower send_flower = new GameProtocol.SendFlower();
			send_flower.question = roomGid;
			write(send_flower);
			break;
		case R.id.btn_qianbi:
			findViewById(R.id.btn_qianbi).setVisibility(View.GONE);
			findViewById(R.id.ll_change_pen_group).setVisibility(View.VISIBLE);
			break;
		case R.id.ll_change_pen_group:
			findViewById(R.id.btn_qianbi).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_change_pen_group).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Lays a full-size coin overlay with the given text over the content. showAnimation removes it
	 * when the gift animation ends.
	 */
	private void showCoin(String desc) {
		View giftView = View.inflate(this, R.layout.nhwc_draw_gift_coin, null);
		TextView gift_desc = (TextView) giftView.findViewById(R.id.gift_desc);
		gift_desc.setText(desc);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		addContentView(giftView, params);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.gift);
		showAnimation(giftView, animation);
	}

	/**
	 * Same as showCoin but with the flower overlay layout.
	 */
	private void showFlower(String desc) {
		View giftView = View
				.inflate(this, R.layout.nhwc_draw_gift_flower, null);
		TextView gift_desc = (TextView) giftView.findViewById(R.id.gift_desc);
		gift_desc.setText(desc);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		addContentView(giftView, params);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.gift);
		showAnimation(giftView, animation);
	}

	/**
	 * Removes the overlay from its parent at the end of the animation, so each gift view is
	 * temporary and overlays do not pile up.
	 */
	private void showAnimation(final View giftView, Animation animation) {
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				ViewGroup parent = (ViewGroup) giftView.getParent();
				parent.removeView(giftView);
			}
		});

		giftView.startAnimation(animation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNhwcChatList.flushInAnyThread();
	}

	@Override
	protected void onDestroy() {
		// Drops any pending countdown message so the self-reposting loop stops and no longer
		// updates mTime after destroy.
		mGameTimeHandler.removeMessages(0);
		super.onDestroy();
	}

	private void initDataBeforeUI() {
	}

	private void initUI() {
		mTime = (TextView) findViewById(R.id.time);
		mQuestion = (TextView) findViewById(R.id.tips);
		mNhwcShouHuiView = (NhwcShouHuiView) findViewById(R.id.shouhui);

		mBtnMsgSend = (Button) findViewById(R.id.nhwc_page_draw_chat_send_msg_btn);
		mTvMsgContent = (EditText) findViewById(R.id.nhwc_page_draw_chat_editext);

		ListView listView = (ListView) findViewById(R.id.listview1);
		// The chat list wraps the ListView; insertChatContent writes to it.
		mNhwcChatList = new NhwcChatList(listView);

		mNhwcChatPen = (NhwcChatPen) findViewById(R.id.nhwc_page_chat_NhwcChatPen);

		mRoomUsers = (GridView) findViewById(R.id.gridView1);
		mRoomUsersAdapter = new NhwcGameUsersAdapter(this);
		mRoomUsers.setAdapter(mRoomUsersAdapter);
		mTvTitle = (TextView) findViewById(R.id.title);

		mBtnFlower = (Button) findViewById(R.id.btn_flower);
	}

	/**
	 * Touches on the drawing view go to onTouch, and strokes the drawable reports go to onHua;
	 * both depend on initUI having run.
	 */
	private void bindEvent() {
		mNhwcShouHuiView.setOnTouchListener(this);
		mNhwcShouHuiView.getHandPaintedDrawable().setOnHuaListening(this);
		mBtnMsgSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is sent as a guess for this room and the field is cleared; no
				// check is made for an empty string.
				String msg = mTvMsgContent.getText().toString().trim();
				mTvMsgContent.setText("");
				GameProtocol.Guess guess = new GameProtocol.Guess();
				guess.question = new GameEntities.GuessData();
				guess.question.gid = getMyRoomId();
				guess.question.word = msg;
				write(guess);
			}
		});

		// Applies the new color and size to the local drawable, then broadcasts a TYPE_PEN action
		// so other clients change pen too.
		mNhwcChatPen
				.setOnPenChangedListener(new NhwcChatPen.OnPenChangedListener() {
					@Override
					public void onPenChanged(int nowColor, int nowSize,
							int nowStyle) {
						mNhwcShouHuiView.getHandPaintedDrawable()
								.setPaintColor(nowColor);
						mNhwcShouHuiView.getHandPaintedDrawable().setPaintSize(
								nowSize);

						GameProtocol.Action drawaddpenAction = new GameProtocol.Action();
						drawaddpenAction.question = new GameEntities.DrawData();
						drawaddpenAction.question.gid = roomGid;
						drawaddpenAction.question.size = nowSize;
						drawaddpenAction.question.color = nowColor;
						drawaddpenAction.question.style = nowStyle;
						drawaddpenAction.question.type = GameEntities.DrawData.TYPE_PEN;
						write(drawaddpenAction);
					}
				});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在操作...");
			dialog = progressDialog;
			break;
		}
		return dialog;
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nhwc_game_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu title reflects the persisted sound flag, which counts as on when unset.
		boolean soundOn = PersistTool.getBoolean("SP_KEY_SETTING_SOUND_ON",
				true);
		MenuItem soundMenuItem = menu.findItem(R.id.sound);
		soundMenuItem.setTitle(new StringBuilder().append("声音")
				.append(soundOn ? "已开" : "已关").toString());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sound:
			boolean soundOn = PersistTool.getBoolean(
					"SP_KEY_SETTING_SOUND_ON", true);
			// Toggles sound by passing the inverse of the persisted flag to SoundManager.
			SoundManager.setSoundEnable(!soundOn);
			break;
		case R.id.cleanScreen:
			// Only the drawer can clear. The canvas is cleared locally, and a TYPE_CLEAN action
			// tells the other clients to clear theirs.
			if (mIsRoomMainRole) {
				mNhwcShouHuiView.getHandPaintedDrawable().clearScreen();
				GameProtocol.Action drawClearAction = new GameProtocol.Action();
				drawClearAction.question = new GameEntities.DrawData();
				drawClearAction.question.gid = roomGid;
				drawClearAction.question.type = GameEntities.DrawData.TYPE_CLEAN;
				write(drawClearAction);
			}
			break;
		}
		return true;
	}

	/**
	 * Each new line goes in at position 0 of the chat list.
	 */
	private void insertChatContent(String username, String text) {
		mNhwcChatList.insertMessage(0, username, text);
	}

	/**
	 * Dispatches pushed messages by their concrete type. Every message is still handed to the base
	 * class at the end.
	 */
	@Override
	public boolean onMsg(String type, long from, WeeProtocol.ProtocolMessage msg) {

		if (msg instanceof GameProtocol.PushStatus) {
			GameProtocol.PushStatus pushStatus = (GameProtocol.PushStatus) msg;
			GameEntities.StatusData data = pushStatus.data;

			if (GameEntities.StatusData.STATUS_GAME_START.equals(data.status)) {

				// The drawer is whoever's uid matches this user's profile uid.
				mIsRoomMainRole = (data.drawer.uid == getMyProfile().uid);
				if (mIsRoomMainRole) {
					becomeRoomMainRole();
				} else {
					becomeRoomUnMainRole();
				}

				// Duration is in milliseconds, with 60000 when absent. For 90000, the countdown
				// gets arg1=90 and first shows 89.
				long duration = (data.duration == null ? 60 * 1000
						: data.duration);
				final String word = data.word;

				mNhwcChatPen.hidePenSizeList();
				if (mIsRoomMainRole) {
					mQuestion.setText("你在画：" + word);
					becomeRoomMainRole();
					insertChatContent("系统", "游戏开始, 该你画了");
				} else {
					mQuestion.setText("现在由" + data.drawer.name + "来画");
					insertChatContent("系统", "游戏开始, 该["+data.drawer.name+"]画了");
					becomeRoomUnMainRole();
				}

				// Pending countdown messages are removed first so two loops never run at once.
				mGameTimeHandler.removeMessages(0);
				mGameTimeHandler.obtainMessage(0, (int) (duration / 1000),
						0).sendToTarget();

				// Every round starts on a blank canvas with a black pen of size 1.
				// callOnPenChanged runs the pen listener, which also sends a TYPE_PEN action.
				mNhwcShouHuiView.getHandPaintedDrawable().clearScreen();
				mNhwcShouHuiView.getHandPaintedDrawable().setPaintColor(
						Color.BLACK);
				mNhwcShouHuiView.getHandPaintedDrawable().setPaintSize(1f);
				mNhwcChatPen.setPenColor(Color.BLACK);
				mNhwcChatPen.setPenSize(1);
				mNhwcChatPen.callOnPenChanged();
			} else if (GameEntities.StatusData.STATUS_GAME_OVER.equals(data.status)) {
				insertChatContent("系统", "本局结束");
				SoundManager.play(this, R.raw.score);
			}

		} else if (msg instanceof GameProtocol.PushDraw) {
			GameProtocol.PushDraw pushDraw = (GameProtocol.PushDraw) msg;
			GameEntities.DrawData data = pushDraw.data;

			if (GameEntities.DrawData.TYPE_CLEAN.equals(data.type)) {
				// The drawer already cleared locally, so only guessers act on a clean push.
				if (!mIsRoomMainRole) {
					mNhwcShouHuiView.getHandPaintedDrawable().clearScreen();
				}
			} else if (GameEntities.DrawData.TYPE_PEN.equals(data.type)) {
				mNhwcShouHuiView.getHandPaintedDrawable().setPaintColor(
						data.color);
				mNhwcShouHuiView.getHandPaintedDrawable().setPaintSize(
						data.size.intValue());
			} else if (GameEntities.DrawData.TYPE_TOUCH.equals(data.type)) {
				// Only guessers replay strokes; the drawer drew them locally in onTouch.
				if (!mIsRoomMainRole) {
					// remote coordinates are based on a 720-wide canvas
					float wRate = 720.0F / mNhwcShouHuiView
							.getHandPaintedDrawable().getRawWidth();

					// Both axes are scaled by rawWidth/720. For a 360-wide drawable, wRate is 2,
					// so a remote point (720, 400) is drawn at (360, 200).
					float x = data.x / wRate;
					float y = data.y / wRate;
					mNhwcShouHuiView.getHandPaintedDrawable().hua(x, y,
							data.action);
				}
			}
		} else if (msg instanceof GameProtocol.PushGuess) {
			GameProtocol.PushGuess pushGuess = (GameProtocol.PushGuess) msg;
			String data = pushGuess.data;
			WeeEntities.UserProfile fromProfile = mRoomUsersAdapter
					.searchUser(pushGuess.uid);
			// The sender label is the uid as text, or empty if the uid is null. It is replaced by
			// the member's name (empty if null) when the adapter knows the user.
			String fromStr = pushGuess.uid == null ? "" : ("" + pushGuess.uid);
			if (fromProfile != null) {
				fromStr = fromProfile.name == null ? "" : ("" + fromProfile.name);
			}
			insertChatContent(fromStr, data);
		} else if (msg instanceof ChatProtocol.PushGroupInfo) {
			ChatProtocol.PushGroupInfo push = (ChatProtocol.PushGroupInfo) msg;
			WeeEntities.GroupProfile data = push.data;
			// The member grid is rebuilt from scratch from each group info push.
			mRoomUsersAdapter.clear();
			for (WeeEntities.UserProfile m : data.members) {
				mRoomUsersAdapter.add(m);
			}

			if (data.left != null) {
				insertChatContent("系统", "[" + data.left.name + "]离开了房间");
			}
			if (data.join != null) {
				insertChatContent("系统", "[" + data.join.name + "]进入了房间");
			}

			mTvTitle.setText(data.name);
		}
		// Checked separately from the chain above. A money change shows the coin overlay and plays
		// a sound; gained flowers show the flower overlay. The reason text becomes the caption.
		if (msg instanceof GameProtocol.PushGamerProperty) {
			GameProtocol.PushGamerProperty push = (GameProtocol.PushGamerProperty) msg;
			GameEntities.GamerProperty property = push.data;
			if (GameEntities.GamerProperty.TYPE_HOLD_MONEY.equals(property.type)) {
				showCoin(property.reason);
				SoundManager.play(this, R.raw.coin);
			}
			if (GameEntities.GamerProperty.TYPE_GAIN_FLOWER.equals(property.type)) {
				showFlower(property.reason);
			}
		}

		return super.onMsg(type, from, msg);
	}

	private long getMyRoomId() {
		return roomGid;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are consumed and drawn only for the drawing view while this user is the drawer;
		// otherwise they pass through.
		if (v == mNhwcShouHuiView && mIsRoomMainRole) {
			mNhwcShouHuiView.getHandPaintedDrawable().hua(event.getX(),
					event.getY(), event.getAction());
			return true;
		}
		return false;
	}

	/**
	 * Called by the drawable for each drawn point. The drawer sends it as a TYPE_TOUCH action with
	 * the coordinates unscaled.
	 */
	@Override
	public void onHua(float x, float y, int action) {
		if (mIsRoomMainRole) {
			GameProtocol.Action drawAction = new GameProtocol.Action();
			drawAction.question = new GameEntities.DrawData();
			drawAction.question.gid = roomGid;
			drawAction.question.x = x;
			drawAction.question.y = y;
			drawAction.question.action = action;
			drawAction.question.type = GameEntities.DrawData.TYPE_TOUCH;
			write(drawAction);
		}

	}

}
