// Stand-in for the OneDrive SDK's client builder (the SDK is not served). The Microsoft sign-in
// is a plain stand-in: it signs in at once and hands back a client whose drive is a local folder,
// "onedrive" under the app's files directory.
package q.g.a.d;

import android.app.Activity;

import java.io.File;

import q.g.a.b.c;
import q.g.a.c.b;
import q.g.a.c.e;

public class f0 {
    public static class a {
        private e config;

        public a e(e config) {
            this.config = config;
            return this;
        }

        public void i(Activity activity, c<p_2> callback) {
            File root = new File(activity.getFilesDir(), "onedrive");
            if (config == null || (!root.isDirectory() && !root.mkdirs())) {
                callback.c(new b("Cannot open the drive folder " + root, null));
                return;
            }
            config.getAuthenticator().signIn();
            callback.a(new p_2(root, config));
        }
    }
}
