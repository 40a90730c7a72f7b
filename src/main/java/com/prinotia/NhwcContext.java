/*
 * Sets up app-wide state when the application starts. It opens the preferences store first, then
 * reads endpoint settings from the manifest meta-data and builds the WeeClient from them. It also
 * holds the signed-in user's profile and an in-memory map of integer game properties, which other
 * code reads and writes through the getters and setters.
 */
package com.prinotia;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import client.WeeClient;

import com.prinotia.util.PersistTool;
import com.talriren.protocol.WeeEntities.UserProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用上下文：唯一的 WeeClient、我的资料和游戏属性
 */
public class NhwcContext extends Application {

    private WeeClient mWeeClient;
    private String mPictureUrl;
    private UserProfile mMyProfile;
    private final Map<String, Integer> mGameProperties = new HashMap<String, Integer>();

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because PersistTool reads and writes fail until init has set its
        // static preferences object.
        PersistTool.init(this);

        Bundle settings;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            settings = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, startup stops with an unchecked exception.
            throw new IllegalStateException(e);
        }
        // Keys come from the application element's meta-data. Bundle.getInt returns 0 when the
        // port key is absent.
        mPictureUrl = settings.getString("nhwc.picture_url");
        mWeeClient = new WeeClient(settings.getString("nhwc.api_url"),
                settings.getString("nhwc.socket_host"), settings.getInt("nhwc.socket_port"));
    }

    public WeeClient getWeeClient() {
        return mWeeClient;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public boolean isConnected() {
        return mWeeClient.isConnected();
    }

    public UserProfile getMyProfile() {
        return mMyProfile;
    }

    public void setMyProfile(UserProfile p) {
        mMyProfile = p;
    }

    public long getMyUid() {
        // -1 means no profile has been set yet.
        return mMyProfile == null ? -1 : mMyProfile.uid;
    }

    public int getGamePropertyValue(String type, int defaultValue) {
        Integer value = mGameProperties.get(type);
        // A type that was never set, for example "x" with default 5, yields 5. Values live only in
        // memory.
        return value == null ? defaultValue : value;
    }

    public void setGamePropertyValue(String type, int value) {
        mGameProperties.put(type, value);
    }
}
