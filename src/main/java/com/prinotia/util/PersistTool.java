/*
 * Static access to one private SharedPreferences file. init must run before any get or save call.
 */
package com.prinotia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在 SharedPreferences 里的设置
 */
public class PersistTool {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("nhwc", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        // commit writes to storage synchronously, blocking the calling thread until done.
        sp.edit().putBoolean(key, value).commit();
    }
}
