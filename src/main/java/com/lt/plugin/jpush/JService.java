/*
 * Receives the SDK's asynchronous alias and tag results and matches each one by its sequence
 * number to the callback JPush stored under that number. The entry is removed before answering, so
 * each stored callback is resolved at most once here. Results with an unknown number are ignored.
 */
package com.lt.plugin.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

import common.PluginCallback;
import common.PluginResults;

public class JService extends JPushMessageReceiver {


    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        if (JPush.instance == null) {
            return;
        }
        int sequence = jPushMessage.getSequence();
        if (!JPush.instance.callbacks.containsKey(sequence)) {
            return;
        }
        PluginCallback callback = JPush.instance.callbacks.get(sequence);
        if (callback == null) {
            return;
        }
        // Removing the entry keeps the map from growing and stops any repeat answer for this
        // number.
        JPush.instance.callbacks.remove(sequence);

        String alias = "";
        // Any nonzero error code yields an empty string, the same result as having no alias.
        if (jPushMessage.getErrorCode() == 0) {
            alias = jPushMessage.getAlias();
        }
        PluginResults.resolve(alias, callback);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        if (JPush.instance == null) {
            return;
        }
        int sequence = jPushMessage.getSequence();
        if (!JPush.instance.callbacks.containsKey(sequence)) {
            return;
        }
        PluginCallback callback = JPush.instance.callbacks.get(sequence);
        if (callback == null) {
            return;
        }
        JPush.instance.callbacks.remove(sequence);

        Set<String> tags = null;
        // On error or with no tags, the caller receives "[]". Otherwise it receives an array such
        // as ["a","b"].
        if (jPushMessage.getErrorCode() == 0) {
            tags = jPushMessage.getTags();
        }
        JSONArray jTags = new JSONArray();
        if (tags != null && tags.size() > 0) {
            Iterator<String> iterator = tags.iterator();
            while (iterator.hasNext()) {
                jTags.put(iterator.next());
            }
        }
        PluginResults.resolve(jTags.toString(), callback);
    }

}
