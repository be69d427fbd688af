// Stand-in for the host app's plug-in API: a plug-in that the host initializes at app start.
package com.lt.plugin;

import android.app.Application;

public interface IPluginApplicationInit {

    void init(Application application);
}
