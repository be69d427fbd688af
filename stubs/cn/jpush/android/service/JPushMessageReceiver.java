// Stand-in for the JPush Android SDK: turns the SDK's result broadcast into alias and tag results.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only alias and tag results are handled here, unlike the SDK's receiver, which also
        // reports messages, notifications and registration.
        int sequence = intent.getIntExtra("sequence", 0);
        int errorCode = intent.getIntExtra("errorCode", 0);
        ArrayList<String> tags = intent.getStringArrayListExtra("tags");
        if (tags == null) {
            onAliasOperatorResult(context, new JPushMessage(sequence, errorCode, intent.getStringExtra("alias"), null));
        } else {
            onTagOperatorResult(context, new JPushMessage(sequence, errorCode, null, new HashSet<>(tags)));
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
