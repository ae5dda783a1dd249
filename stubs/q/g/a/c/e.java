// Stand-in for the OneDrive SDK's client configuration (the SDK is not served): the authenticator
// and the logger of a client.
package q.g.a.c;

import q.g.a.a.f;
import q.g.a.g.a;

public class e {
    private final f authenticator;
    private final a logger = new a();

    public e(f authenticator) {
        this.authenticator = authenticator;
    }

    public f getAuthenticator() {
        return authenticator;
    }

    public a d() {
        return logger;
    }
}
