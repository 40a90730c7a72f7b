/*
 * Connects and logs in on a worker thread, registering a new account first when no profile is
 * stored, and closes the screen on success. On failure, or when launched with extra_auto_login set
 * to false, it shows a non-cancelable retry dialog that starts another attempt.
 */
package com.prinotia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import client.WeeClient;

import com.talriren.protocol.WeeEntities;

import java.util.UUID;

public class ActivityLogin extends AbsActivity {
	private static final String TAG = "ActivityLogin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing extra means auto login.
		if(intent != null && !intent.getBooleanExtra("extra_auto_login", true)) {
			question();
		} else {
			tryLogin();
		}
	}
	
	public void tryLogin() {
		// Does nothing while an attempt is running. trySyncLogin clears the field when it ends.
		if(loginThread != null) 
			return;
		loginThread = new Thread(){
			@Override
			public void run() {
				// On failure, the retry dialog is posted to the UI thread because it cannot be
				// shown from this worker thread.
				if(trySyncLogin()) {
			        finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							question();
						}
					});
				}
			};
		};
		loginThread.start();
	}
	
	private void question() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("连接失败")
				.setMessage("无法连接到服务器，请检查网络")
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tryLogin();
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Guards against overlapping login attempts. It is volatile because worker threads clear it.
	 */
	private volatile Thread loginThread;
	public boolean trySyncLogin() {
		WeeClient client = nhwc.getWeeClient();
		// An already connected client returns false without logging in, so the caller shows the
		// retry dialog.
		if(client.isConnected()) {
			return false;
		}
		boolean loggedIn = false;
		try {
			showProgressDialogInAnyThread("connect...");
			client.connect();
			Log.d(TAG, "connect");
			if(getMyProfile() == null) {
				Log.d(TAG, "my profile null");
				// The new account is named after the server's next uid, with a random hex
				// password. The password is put on the returned profile before it is stored so the
				// login below can use it.
				long uid = client.next_uid();
				Log.d(TAG, "next uid " + uid);
				String name = "" + uid;
				String pwd = Integer.toHexString(UUID.randomUUID().hashCode());
				WeeEntities.UserProfile profile = client.register(name, pwd);
				Log.d(TAG, "register name " + name);
				profile.pwd = pwd;
				setMyProfile(profile);
			}
			
			Log.d(TAG, "my profile is " + getMyProfile());
			WeeEntities.UserProfile profile = client.login(getMyProfile());
			nhwc.setMyProfile(profile);
			showToastInAnyThread("connet success", true);
			loggedIn = true;
		} catch (Exception e) {
			showToastInAnyThread("connet or login fail", true);
			e.printStackTrace();
		} finally {
			// Runs on every outcome, so the dialog always closes and a retry can start a new
			// thread.
			dismissProgressDialogInAnyThread();
			loginThread = null;
		}
		return loggedIn;
	}

}
