/*
 * Static lookups of device identity and platform details: the Android ID from secure settings, the
 * telephony device ID, the SDK level and the brand. No state is kept between calls.
 */
package com.prinotia.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DevicesInfoHelper {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * The context argument is not read; the value comes straight from the build constants.
     */
    public static int getSystemVersionCodes(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemPublishCompany() {
        return Build.BRAND;
    }

}
