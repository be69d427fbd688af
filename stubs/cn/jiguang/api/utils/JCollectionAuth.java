// Stand-in for the JPush Android SDK: the app's grant for the SDK to collect device data.
package cn.jiguang.api.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JCollectionAuth {

    public static void setAuth(Context context, boolean auth) {
        JPushInterface.prefs(context).edit().putBoolean("auth", auth).apply();
    }

    public static boolean getAuth(Context context) {
        return JPushInterface.prefs(context).getBoolean("auth", false);
    }
}
