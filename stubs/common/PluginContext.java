// Stand-in for the host app's plug-in API: the Context that the host hands to each call.
package common;

import android.content.Context;
import android.content.ContextWrapper;

public class PluginContext extends ContextWrapper {

    public PluginContext(Context base) {
        super(base);
    }
}
