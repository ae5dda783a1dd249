// Stand-in for lib.monitor.core.Monitor, an outside monitoring/crash-report library that is not
// served here. A plain stand-in: init starts nothing and reports nowhere.
package lib.monitor.core;

import android.content.Context;

public class Monitor {
    public static void init(Context context) {
    }
}
