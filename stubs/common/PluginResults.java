// Stand-in for the host app's plug-in API: hands a plug-in's results to the page's callback.
package common;

public final class PluginResults {

    private PluginResults() {
    }

    public static void resolve(String result, PluginCallback callback) {
        dispatch(0, result, callback, false);
    }

    public static void resolveBoolean(boolean result, PluginCallback callback) {
        resolve(String.valueOf(result), callback);
    }

    /**
     * A null callback, such as a listener that was never set, is skipped.
     */
    public static void dispatch(int code, String result, PluginCallback callback, boolean keepCallback) {
        if (callback != null) {
            callback.call(code, result, keepCallback);
        }
    }
}
