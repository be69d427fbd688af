/*
 * Drives the JPush plug-in under Robolectric as a scripted session. A script line becomes either a
 * reflective call of the public plug-in method of that name, with its JSON as the argument, or an
 * app broadcast whose extras are copied from a JSON object. settle follows init and every line, so
 * broadcast answers and delayed work finish before the next line is read.
 */
package com.lt.plugin.jpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import common.PluginCallback;
import common.PluginContext;

/**
 * Does the host app's part: creates JPush, initializes it at app start, then runs each line of
 * the file named by -Dcalls, either "METHOD JSON" or "broadcast ACTION JSON".
 */
@RunWith(RobolectricTestRunner.class)
public class JPushExample {

    @Test
    public void run() throws Exception {
        // Log output from the plug-in and from the SDK stub goes to standard output, mixed in with
        // the printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        JPush jpush = new JPush();
        jpush.init(app);
        settle(app);
        PluginContext context = new PluginContext(app);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 2 keeps the JSON whole even when it has spaces in it; a blank line
            // gives one empty word and is skipped.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("broadcast")) {
                // A broadcast line needs an action after the word, or words[1] is out of bounds.
                String[] action = words[1].split("\\s+", 2);
                Intent intent = new Intent(action[0]).setPackage(app.getPackageName());
                JSONObject extras = new JSONObject(action.length > 1 ? action[1] : "{}");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = extras.get(key);
                    // Whole numbers that fit an int stay ints and booleans stay booleans; anything
                    // else, such as 1.5 or a nested object, is put as its string form.
                    if (value instanceof Integer) {
                        intent.putExtra(key, (int) value);
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, (boolean) value);
                    } else {
                        intent.putExtra(key, value.toString());
                    }
                }
                app.sendBroadcast(intent);
            } else {
                String method = words[0];
                PluginCallback callback = (code, result, keepCallback) -> System.out.println(method + " -> " + result);
                // Only a public method taking exactly these three parameter types is found; an
                // unknown name throws NoSuchMethodException and ends the run.
                JPush.class.getMethod(method, JSONObject.class, PluginContext.class, PluginCallback.class)
                        .invoke(jpush, new JSONObject(words.length > 1 ? words[1] : "{}"), context, callback);
            }
            settle(app);
        }
    }

    /** Runs what is due on the main looper, delayed tasks included, and prints the activities started. */
    private static void settle(Application app) {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity " + started.getDataString());
        }
    }
}
