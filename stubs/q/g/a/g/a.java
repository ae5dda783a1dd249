// Stand-in for the OneDrive SDK's logger (the SDK is not served): at Debug it writes each request
// of the local store to the Android log.
package q.g.a.g;

import android.util.Log;

public class a {
    private c level = c.Error;

    public void d(c level) {
        this.level = level;
    }

    public void log(String message) {
        if (level == c.Debug) {
            Log.d("OneDriveStandIn", message);
        }
    }
}
