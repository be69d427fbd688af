/*
 * Bridges plugin calls to the JPush SDK's JPushInterface, answering some at once and others later.
 * Each tag or alias request takes the next number from a static counter and is sent to the SDK
 * under that number, with its callback kept in the callbacks map under the same key. JService
 * later looks the number up to answer the caller. The constructor publishes the object through the
 * static instance field, so JReceiver can push incoming messages through sendEvent to the callback
 * registered with setListener.
 */
package com.lt.plugin.jpush;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.lt.plugin.IPluginApplicationInit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import common.PluginCallback;
import common.PluginContext;
import common.PluginResults;

public class JPush implements IPluginApplicationInit {

    /**
     * Request numbers start at 1 and rise by one per tag or alias call (1, 2, 3, ...), so each
     * pending callback has its own key for the process's lifetime.
     */
    private static int sequence = 1;

    /**
     * Set by the constructor. JReceiver and JService reach the callback map and the listener
     * through it, and do nothing while it is null.
     */
    static JPush instance;

    public JPush() {
        instance = this;
    }

    /**
     * Reads the "tags" array and returns null if it is absent or empty. Elements go through
     * optString and into a set, so ["a","a","b"] becomes {a, b}.
     */
    private Set<String> parseTags(JSONObject data) {
        JSONArray jTags = data.optJSONArray("tags");
        if (jTags == null || jTags.length() <= 0) {
            return null;
        }
        Set<String> tags = new HashSet<>(jTags.length());
        for (int i = 0; i < jTags.length(); ++i) {
            tags.add(jTags.optString(i));
        }
        return tags;
    }

    public void addTags(JSONObject data, PluginContext context, PluginCallback callback) {
        Set<String> tags = parseTags(data);
        // With no usable tags, the callback is neither stored nor answered.
        if (tags == null || tags.size() <= 0) {
            return;
        }
        int id = sequence;
        ++sequence;
        // The callback is stored before the SDK call so it is already registered under this number
        // when the result arrives.
        callbacks.put(id, callback);
        JPushInterface.addTags(context, id, tags);
    }

    public void cleanTags(JSONObject data, PluginContext context, PluginCallback callback) {
        int id = sequence;
        ++sequence;
        callbacks.put(id, callback);
        // No input is read. The outcome comes back through JService.onTagOperatorResult as a JSON
        // array string.
        JPushInterface.cleanTags(context, id);
    }

    public void deleteAlias(JSONObject data, PluginContext context, PluginCallback callback) {
        int id = sequence;
        ++sequence;
        callbacks.put(id, callback);
        // The outcome comes back through JService.onAliasOperatorResult under this request number.
        JPushInterface.deleteAlias(context, id);
    }

    public void deleteTags(JSONObject data, PluginContext context, PluginCallback callback) {
        Set<String> tags = parseTags(data);
        if (tags == null || tags.size() <= 0) {
            return;
        }
        int id = sequence;
        ++sequence;
        callbacks.put(id, callback);
        JPushInterface.deleteTags(context, id, tags);
    }

    public void getAlias(JSONObject data, PluginContext context, PluginCallback callback) {
        int id = sequence;
        ++sequence;
        callbacks.put(id, callback);
        JPushInterface.getAlias(context, id);
    }

    public void getAllTags(JSONObject data, PluginContext context, PluginCallback callback) {
        int id = sequence;
        ++sequence;
        callbacks.put(id, callback);
        JPushInterface.getAllTags(context, id);
    }

    public void getRegistrationID(JSONObject data, PluginContext context, PluginCallback callback) {
        // The registration id is polled on the main looper, because the SDK may not have one yet
        // right after start.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable task = new Runnable() {
            // Each call builds its own Runnable, so every request has its own retry count.
            private int retryCount = 0;
            @Override
            public void run() {
                String id = JPushInterface.getRegistrationID(context);
                // retry up to 10 times, once per second, until the id is available
                if (TextUtils.isEmpty(id) && retryCount < 10) {
                    ++retryCount;
                    handler.postDelayed(this, 1000);
                } else {
                    // Reached either with a non-empty id or after the tenth retry. In the second
                    // case the possibly empty value is passed back as is.
                    PluginResults.resolve(id, callback);
                }
            }
        };
        handler.post(task);
    }

    public void isPushStopped(JSONObject data, PluginContext context, PluginCallback callback) {
        // Answered synchronously from the SDK state, with no request number.
        PluginResults.resolveBoolean(JPushInterface.isPushStopped(context), callback);
    }

    public void resumePush(JSONObject data, PluginContext context, PluginCallback callback) {
        // Neither resumePush nor stopPush answers its callback.
        JPushInterface.resumePush(context);
    }

    public void setAlias(JSONObject data, PluginContext context, PluginCallback callback) {
        int id = sequence;
        ++sequence;
        callbacks.put(id, callback);
        JPushInterface.setAlias(context, id, data.optString("alias"));
    }

    public void setBadge(JSONObject data, PluginContext context, PluginCallback callback) {
        // optInt gives 0 for a missing "b" key, so a call without it sets the badge to 0. Negative
        // values are skipped.
        int badge = data.optInt("b");
        if (badge >= 0) {
            JPushInterface.setBadgeNumber(context, badge);
        }
    }

    public void setListener(JSONObject data, PluginContext context, PluginCallback callback) {
        // Only one listener is kept, and a later call replaces the earlier one.
        listener = callback;
    }

    public void setTags(JSONObject data, PluginContext context, PluginCallback callback) {
        Set<String> tags = parseTags(data);
        if (tags == null || tags.size() <= 0) {
            return;
        }
        int id = sequence;
        ++sequence;
        callbacks.put(id, callback);
        JPushInterface.setTags(context, id, tags);
    }

    public void stopPush(JSONObject data, PluginContext context, PluginCallback callback) {
        JPushInterface.stopPush(context);
    }

    @Override
    public void init(Application application) {
        // Collection authorisation is granted before JPushInterface.init is called.
        JCollectionAuth.setAuth(application, true);
        JPushInterface.init(application);
    }

    void sendEvent(String payload) {
        // Forwards a message or notification JSON string from JReceiver to the callback stored by
        // setListener.
        PluginResults.dispatch(0, payload, listener, true);
    }

    private PluginCallback listener = null;

    /**
     * Pending tag and alias callbacks, keyed by request number. JService removes each one when its
     * result arrives.
     */
    final HashMap<Integer, PluginCallback> callbacks = new HashMap<>(1);
}
