// Stand-in for the host app's plug-in API: opens a uri for a plug-in.
package common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlLauncher {

    private UrlLauncher() {
    }

    /**
     * Opens the uri in a view activity, in a new task, since the context may be no activity.
     */
    public static void launch(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
