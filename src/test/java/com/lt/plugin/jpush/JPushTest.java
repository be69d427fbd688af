/*
 * Robolectric tests of the JPush plug-in, run against the SDK stubs. Each test calls plug-in
 * methods with a callback that collects result strings in order. It then idles the main looper so
 * the stub's answering broadcasts reach the plug-in before the assertions. Event broadcasts are
 * sent the way the SDK sends them, and logging under the tag JPush is checked through ShadowLog.
 * JUnit makes a new instance for each test and Robolectric a new application, so results,
 * listeners and the stub's preferences start empty every time.
 */
package com.lt.plugin.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import common.PluginCallback;
import common.PluginContext;

@RunWith(RobolectricTestRunner.class)
public class JPushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PluginContext context = new PluginContext(app);
    private final List<String> results = new ArrayList<>();
    /**
     * Keeps only the result strings in the order they arrive; code and keepCallback are dropped.
     */
    private final PluginCallback callback = (code, result, keepCallback) -> results.add(result);
    private final JPush jpush = new JPush();

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * idle runs only the tasks due now and does not move the clock, so a delayed retry stays
     * queued unless a test advances time with idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Addresses the broadcast to the app's own package, as the stub's broadcasts are, then
     * delivers it at once.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    /**
     * Joins the messages logged under JPush with newlines, so a test can match exact lines or text
     * that spans lines.
     */
    private static String logs() {
        return ShadowLog.getLogsForTag("JPush").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void appStartRegistersTheDeviceAndResolvesItsId() throws Exception {
        // The stub registers only once collection is granted, so this test expects init to grant
        // it; the registration broadcast and the id request both resolve on the one idle.
        jpush.init(app);
        jpush.getRegistrationID(json("{}"), context, callback);
        idle();
        String id = JPushInterface.getRegistrationID(app);
        assertFalse(id.isEmpty());
        assertEquals(List.of(id), results);
        assertTrue(logs().contains("接收Registration Id : " + id));
    }

    @Test
    public void registrationIdRetriesOnceASecondThenResolvesWhatItHas() throws Exception {
        // Without init no id exists. The test expects nothing after nine seconds and the empty id
        // after the tenth.
        jpush.getRegistrationID(json("{}"), context, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of(), results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(""), results);
    }

    @Test
    public void aliasIsSetReadAndDeleted() throws Exception {
        jpush.init(app);
        // The stub reads the alias when each request is made, so the four queued answers run: set
        // gives bob, get gives bob, delete gives empty, and get gives empty.
        jpush.setAlias(json("{\"alias\":\"bob\"}"), context, callback);
        jpush.getAlias(json("{}"), context, callback);
        jpush.deleteAlias(json("{}"), context, callback);
        jpush.getAlias(json("{}"), context, callback);
        idle();
        assertEquals(List.of("bob", "bob", "", ""), results);
        // No callback is expected to stay pending once its answer has arrived.
        assertTrue(jpush.callbacks.isEmpty());
    }

    @Test
    public void tagsAreSetAddedDeletedAndCleaned() throws Exception {
        jpush.init(app);
        // Tags form a set, so the duplicate b collapses. Set gives [a,b], add c gives [a,b,c],
        // delete a gives [b,c], get repeats that and clean gives []. The expected array order is
        // the order a HashSet yields these one-letter strings.
        jpush.setTags(json("{\"tags\":[\"a\",\"b\",\"b\"]}"), context, callback);
        jpush.addTags(json("{\"tags\":[\"c\"]}"), context, callback);
        jpush.deleteTags(json("{\"tags\":[\"a\"]}"), context, callback);
        jpush.getAllTags(json("{}"), context, callback);
        jpush.cleanTags(json("{}"), context, callback);
        idle();
        assertEquals(List.of("[\"a\",\"b\"]", "[\"a\",\"b\",\"c\"]", "[\"b\",\"c\"]", "[\"b\",\"c\"]", "[]"), results);
    }

    @Test
    public void requestsFailingInTheSdkResolveEmpty() throws Exception {
        // Before init the device is not registered, and the SDK answers with an error.
        jpush.setAlias(json("{\"alias\":\"bob\"}"), context, callback);
        jpush.setTags(json("{\"tags\":[\"a\"]}"), context, callback);
        idle();
        // The stub stores nothing here and answers with error code 1 along with the stored values,
        // an empty alias and no tags.
        assertEquals(List.of("", "[]"), results);
    }

    @Test
    public void missingOrEmptyTagsMakeNoRequest() throws Exception {
        jpush.init(app);
        // A missing key, an empty array and a string in place of an array are each expected to
        // resolve nothing and leave no pending callback.
        jpush.addTags(json("{}"), context, callback);
        jpush.setTags(json("{\"tags\":[]}"), context, callback);
        jpush.deleteTags(json("{\"tags\":\"a\"}"), context, callback);
        idle();
        assertEquals(List.of(), results);
        assertTrue(jpush.callbacks.isEmpty());
    }

    @Test
    public void pushIsStoppedAndResumed() throws Exception {
        // The stub keeps the flag synchronously, so no idle is needed; stop and resume resolve
        // nothing, which leaves only the two isPushStopped answers.
        jpush.stopPush(json("{}"), context, callback);
        jpush.isPushStopped(json("{}"), context, callback);
        jpush.resumePush(json("{}"), context, callback);
        jpush.isPushStopped(json("{}"), context, callback);
        assertEquals(List.of("true", "false"), results);
    }

    @Test
    public void badgeIsSetToTheNumberOrZeroAndNegativesAreIgnored() throws Exception {
        // 3 is passed on, a missing b counts as 0 and -1 is dropped, so exactly two lines are
        // logged.
        jpush.setBadge(json("{\"b\":3}"), context, callback);
        jpush.setBadge(json("{}"), context, callback);
        jpush.setBadge(json("{\"b\":-1}"), context, callback);
        assertEquals("badge number set to 3\nbadge number set to 0", logs());
    }

    @Test
    public void messagesAndNotificationsReachTheLatestListener() throws Exception {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // Without a listener the message goes nowhere.
        send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", "lost"));
        // The listener is expected to get keepCallback true and a JSON object built from MSG_ID,
        // MESSAGE and EXTRA, with the extra kept as a string.
        jpush.setListener(json("{}"), context, (code, result, keepCallback) -> first.add(keepCallback + " " + result));
        send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MSG_ID", "1")
                .putExtra("cn.jpush.android.MESSAGE", "hi").putExtra("cn.jpush.android.EXTRA", "{\"k\":\"v\"}"));
        // The second setListener replaces the first, so the notification reaches only second.
        jpush.setListener(json("{}"), context, (code, result, keepCallback) -> second.add(keepCallback + " " + result));
        // ALERT becomes payload, no extra key appears when none is sent, and the int
        // NOTIFICATION_ID shows only in the log.
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.MSG_ID", "2")
                .putExtra("cn.jpush.android.ALERT", "news").putExtra("cn.jpush.android.NOTIFICATION_ID", 7));
        assertEquals(List.of("true {\"messageId\":\"1\",\"payload\":\"hi\",\"extra\":\"{\\\"k\\\":\\\"v\\\"}\"}"), first);
        assertEquals(List.of("true {\"messageId\":\"2\",\"payload\":\"news\"}"), second);
        assertTrue(logs().contains("key:cn.jpush.android.NOTIFICATION_ID, value:7"));
    }

    @Test
    public void tappedNotificationOpensTheUrlOfItsExtraOnly() {
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", "{\"url\":\"https://example.com/news\"}"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/news", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An empty extra and malformed JSON are expected to open nothing.
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", ""));
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{url"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherBroadcastsAreLoggedWithTheirExtras() {
        // Other broadcasts are only logged: the connection flag, a JSON extra as key - value
        // pairs, and for bad JSON an error line while the remaining extras are still listed.
        send(new Intent("cn.jpush.android.intent.CONNECTION").putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
        send(new Intent("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK")
                .putExtra("cn.jpush.android.EXTRA", "{\"k\":\"v\"}"));
        send(new Intent("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK")
                .putExtra("cn.jpush.android.EXTRA", "{k").putExtra("cn.jpush.android.TITLE", "t"));
        String logs = logs();
        assertTrue(logs.contains("connected state change to true"));
        assertTrue(logs.contains("extras: \nkey:cn.jpush.android.EXTRA, value: [k - v]"));
        assertTrue(logs.contains("Get message extra JSON error!"));
        assertTrue(logs.contains("key:cn.jpush.android.TITLE, value:t"));
    }
}
