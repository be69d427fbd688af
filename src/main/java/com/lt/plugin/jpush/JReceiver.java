/*
 * Receives the SDK's broadcast intents and acts on each one by its action string. Every intent
 * that carries extras is first logged along with a dump of those extras. Custom messages and
 * received notifications are turned into a JSON string with messageId, payload and extra, then
 * handed to JPush.instance.sendEvent. An opened notification launches the "url" found in its extra
 * JSON. Registration, rich-push, connection and unknown actions are only logged.
 */
package com.lt.plugin.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import common.UrlLauncher;

public class JReceiver extends BroadcastReceiver {

    /**
     * Builds one line per bundle key for logging. The notification id is read as an int and the
     * connection flag as a boolean. The extra JSON is expanded into one line per inner key, and
     * every other key is read as a string.
     */
    private static String describeExtras(Bundle bundle) {
        // print all the extras
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
            } else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                String extraContent = bundle.getString("cn.jpush.android.EXTRA");
                // An empty extra string is only logged and adds nothing to the dump.
                if (extraContent.isEmpty()) {
                    Log.i("JPush", "This message has no Extra data");
                } else {
                    try {
                        JSONObject json = new JSONObject(extraContent);
                        Iterator<String> it =  json.keys();
                        while (it.hasNext()) {
                            String myKey = it.next();
                            // For example, extra {"url":"x"} yields the line
                            // "key:cn.jpush.android.EXTRA, value: [url - x]".
                            sb.append("\nkey:").append(key).append(", value: [").append(myKey).append(" - ").append(json.optString(myKey)).append("]");
                        }
                    } catch (JSONException e) {
                        // A parse failure drops only the extra from the dump. The loop goes on
                        // with the remaining keys.
                        Log.e("JPush", "Get message extra JSON error!");
                    }
                }
            } else {
                // Bundle's typed getter yields null when the stored value is not a string.
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getString(key));
            }
        }
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Intents without extras are ignored entirely, before any logging.
        if (bundle == null) {
            return;
        }
        Log.d("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + describeExtras(bundle));
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            // The registration id is only logged, and nothing is forwarded to the plugin listener.
            Log.d("JPush", "[MyReceiver] 接收Registration Id : " + regId);
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            // Messages that arrive while no JPush object exists are not forwarded.
            if (JPush.instance != null) {
                try {
                    // JSONObject.put with a null value removes the key, so absent bundle fields
                    // are left out. "extra" stays raw JSON text, nested as a string, e.g.
                    // {"messageId":"1","payload":"hi","extra":"{\"k\":1}"}.
                    JSONObject data = new JSONObject();
                    data.put("messageId", bundle.getString("cn.jpush.android.MSG_ID"));
                    data.put("payload", bundle.getString("cn.jpush.android.MESSAGE"));
                    data.put("extra", bundle.getString("cn.jpush.android.EXTRA"));
                    JPush.instance.sendEvent(data.toString());
                } catch (Exception e) {
                    // Any failure while building or sending the event is only printed. The
                    // broadcast still completes.
                    e.printStackTrace();
                }
            }
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知: " + bundle.getString("cn.jpush.android.ALERT"));
            if (JPush.instance != null) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("messageId", bundle.getString("cn.jpush.android.MSG_ID"));
                    // The event has the same shape as a custom message, but payload holds the
                    // alert text. The listener cannot tell the two kinds apart from the keys
                    // alone.
                    data.put("payload", bundle.getString("cn.jpush.android.ALERT"));
                    data.put("extra", bundle.getString("cn.jpush.android.EXTRA"));
                    JPush.instance.sendEvent(data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + bundle.getInt("cn.jpush.android.NOTIFICATION_ID"));
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户点击打开了通知");
            // Only a non-empty extra that parses as a JSON object leads to a launch.
            String extra = bundle.getString("cn.jpush.android.EXTRA", null);
            if (!TextUtils.isEmpty(extra)) {
                try {
                    final JSONObject data = new JSONObject(extra);
                    String url = data.optString("url", null);
                    // If "url" is missing or empty, UrlLauncher.launch is still called, with a
                    // null uri.
                    Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
                    UrlLauncher.launch(context, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            // The flag is read from the intent itself and defaults to false when absent.
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w("JPush", "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
            Log.d("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

}
