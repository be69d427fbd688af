// Stand-in for the host app's plug-in API: what the host hands in to get a call's results back.
package common;

public interface PluginCallback {

    /**
     * Takes one result. With keepCallback set, more results may follow on the same callback.
     */
    void call(int code, String result, boolean keepCallback);
}
