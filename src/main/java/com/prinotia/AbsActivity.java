/*
 * Base activity that registers itself as a listener on the application's shared WeeClient from
 * onCreate to onDestroy, and while resumed writes a Ping every 20 seconds. It offers helpers that
 * show a toast or a single reusable progress dialog from any thread by posting to the UI thread.
 * Its onMsg keeps the application's own profile and game property counts current from server
 * pushes and returns false, so other listeners also see each message. Any client error sends the
 * user back to ActivityRoomList with auto login turned off.
 */
package com.prinotia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import client.WeeClient;

import com.prinotia.util.SoundManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.talriren.protocol.AuthProtocol.Ping;
import com.talriren.protocol.AuthProtocol.PushUserProfile;
import com.talriren.protocol.WeeEntities.UserProfile;
import com.talriren.protocol.WeeProtocol.Client2Server;
import com.talriren.protocol.WeeProtocol.ProtocolMessage;

import nhwc.protocol.GameProtocol.PushGamerProperty;

public abstract class AbsActivity extends Activity implements WeeClient.Listener {

    private WeeClient mWeeClient;
    private ProgressDialog progressDialog;

    private Handler mOnlineHandler;

    protected NhwcContext nhwc;

    /**
     * Removes any pending copy of itself and reschedules 20 seconds ahead before writing, so one
     * chain of pings repeats until onPause removes it. While not connected the ping is silently
     * dropped.
     */
    private Runnable mOnlineRunnable = new Runnable() {
        @Override
        public void run() {
            mOnlineHandler.removeCallbacks(this);
            mOnlineHandler.postDelayed(this, 20 * 1000);
            write(new Ping());
        }
    };

    /**
     * Subclasses return false to stop pings; it is checked only in onResume.
     */
    protected boolean supportAutoPing() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application object must be an NhwcContext or this cast throws.
        nhwc = (NhwcContext) getApplication();
        super.onCreate(savedInstanceState);
        // 保持屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mWeeClient = nhwc.getWeeClient();
        // Stays registered until onDestroy, so a paused or stopped activity still receives
        // messages and errors.
        mWeeClient.registerListener(this);

        // Created on the UI thread, so pings are posted to and written from the main looper's
        // queue.
        mOnlineHandler = new Handler();
    }

    @Override
    protected void onDestroy() {
        mWeeClient.unregisterListener(this);
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        SoundManager.pauseAll();
        // Pings stop whenever the activity leaves the foreground.
        mOnlineHandler.removeCallbacks(mOnlineRunnable);

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoundManager.resumeAll();
        // Subclasses get a chance to refresh displayed properties each time the activity returns.
        onReloadGamerProperties();

        MobclickAgent.onResume(this);

        if (supportAutoPing()) {
            // Removing first keeps a repeated onResume from starting a second ping chain.
            mOnlineHandler.removeCallbacks(mOnlineRunnable);
            mOnlineHandler.postDelayed(mOnlineRunnable, 20 * 1000);
        }
    }

    /**
     * Subclasses return true to get the common options menu.
     */
    protected boolean useMenu() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (useMenu()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.nhwc_common_menu, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.nhwc_menu_feedback:
                FeedbackAgent agent = new FeedbackAgent(this);
                agent.startFeedbackActivity();
                break;
        }
        // Reports every item as handled, including items not listed in the switch.
        return true;
    }

    protected void showToastInAnyThread(final String text, final boolean shortTime) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int duration = shortTime ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
                Toast.makeText(AbsActivity.this, text, duration).show();
            }
        });
    }

    protected void showProgressDialogInAnyThread(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // One dialog per activity, created lazily and reused; setCancelable(false) means
                // only dismissProgressDialogInAnyThread closes it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AbsActivity.this);
                }
                progressDialog.setCancelable(false);

                progressDialog.setMessage(message);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    protected void dismissProgressDialogInAnyThread() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Exceptions from dismiss are swallowed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // ignore this exception.
                    }

                }
            }
        });
    }

    protected void write(Client2Server c2s) {
        // WeeClient.write's result is ignored, so a message written while disconnected is lost
        // without notice.
        mWeeClient.write(c2s);
    }

    public UserProfile getMyProfile() {
        return nhwc.getMyProfile();
    }

    protected void setMyProfile(UserProfile p) {
        nhwc.setMyProfile(p);
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onDisconnect(boolean userAction) {
    }

    @Override
    public boolean onMsg(String type, long from, ProtocolMessage msg) {
        if (msg instanceof PushUserProfile) {
            PushUserProfile push = (PushUserProfile) msg;
            UserProfile userProfile = push.data;

            long myUid = nhwc.getMyUid();

            // Pushes for other users are ignored; only the signed-in user's stored profile is
            // replaced.
            if (myUid == userProfile.uid) {
                nhwc.setMyProfile(userProfile);
            }
        }

        if (msg instanceof PushGamerProperty) {
            // Stores the new count for that property type, then lets the subclass redraw it.
            nhwc.setGamePropertyValue(((PushGamerProperty) msg).data.type, ((PushGamerProperty) msg).data.count);
            onReloadGamerProperties();
        }

        return false; // don't claim handle msg
    }


    protected void onReloadGamerProperties() {
    }

    /**
     * May run on the reader or write thread rather than the UI thread. Every registered activity
     * receives the error and each starts ActivityRoomList; CLEAR_TOP finishes activities above an
     * existing instance in the task.
     */
    @Override
    public void onError(int error) {
        Intent intent = new Intent(this, ActivityRoomList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_auto_login", false);
        startActivity(intent);
    }
}
