/*
 * Stand-in for Umeng's update service, which no registry serves: it never offers an update.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }

    public static void forceUpdate(Context context) {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
