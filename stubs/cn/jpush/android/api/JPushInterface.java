/*
 * Stand-in for the JPush Android SDK and its push service, which are not to be had here. The
 * device's registration, alias, tags and push flag are kept in the app's own preferences, and
 * each alias or tag request is answered by the SDK's result broadcast to the app's receivers.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {

    /** Error code of a request made before the device is registered. */
    private static final int ERROR_NOT_REGISTERED = 1;

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    /**
     * Registers the device once collection is granted, and announces its new registration id.
     */
    public static void init(Context context) {
        if (!JCollectionAuth.getAuth(context)) {
            Log.w("JPush", "collection is not granted, the device is not registered");
            return;
        }
        if (getRegistrationID(context).isEmpty()) {
            // The id is made locally from a random UUID and announced before init returns, unlike
            // the SDK, which gets its registration id from the JPush service and reports it later.
            String id = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("registrationId", id).apply();
            context.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION")
                    .setPackage(context.getPackageName())
                    .putExtra("cn.jpush.android.REGISTRATION_ID", id));
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        applyAlias(context, sequence, alias);
    }

    public static void getAlias(Context context, int sequence) {
        applyAlias(context, sequence, null);
    }

    public static void deleteAlias(Context context, int sequence) {
        applyAlias(context, sequence, "");
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        applyTags(context, sequence, tags);
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        Set<String> all = new HashSet<>(allTags(context));
        all.addAll(tags);
        applyTags(context, sequence, all);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> all = new HashSet<>(allTags(context));
        all.removeAll(tags);
        applyTags(context, sequence, all);
    }

    public static void cleanTags(Context context, int sequence) {
        applyTags(context, sequence, new HashSet<>());
    }

    public static void getAllTags(Context context, int sequence) {
        applyTags(context, sequence, null);
    }

    public static void stopPush(Context context) {
        // Only a flag is stored and nothing stops, unlike the SDK, where pushes stop arriving
        // until resumePush.
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    /** The launcher's badge is the device's: the number is only logged. */
    public static void setBadgeNumber(Context context, int number) {
        Log.i("JPush", "badge number set to " + number);
    }

    private static Set<String> allTags(Context context) {
        return prefs(context).getStringSet("tags", new HashSet<>());
    }

    /** Sets the alias unless it is null, when registered, then answers with the alias that stands. */
    private static void applyAlias(Context context, int sequence, String alias) {
        boolean registered = !getRegistrationID(context).isEmpty();
        if (registered && alias != null) {
            prefs(context).edit().putString("alias", alias).apply();
        }
        answer(context, sequence, registered, new Intent().putExtra("alias", prefs(context).getString("alias", "")));
    }

    /** Sets the tags unless they are null, when registered, then answers with the tags that stand. */
    private static void applyTags(Context context, int sequence, Set<String> tags) {
        boolean registered = !getRegistrationID(context).isEmpty();
        if (registered && tags != null) {
            prefs(context).edit().putStringSet("tags", tags).apply();
        }
        answer(context, sequence, registered, new Intent().putStringArrayListExtra("tags", new ArrayList<>(allTags(context))));
    }

    private static void answer(Context context, int sequence, boolean registered, Intent result) {
        context.sendBroadcast(result.setAction("cn.jpush.android.intent.RECEIVER_MESSAGE")
                .setPackage(context.getPackageName())
                .putExtra("sequence", sequence)
                .putExtra("errorCode", registered ? 0 : ERROR_NOT_REGISTERED));
    }
}
