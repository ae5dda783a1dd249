// Stand-in for the OneDrive SDK's default client configuration factory (the SDK is not served).
package q.g.a.c;

import q.g.a.a.f;

public class c {
    public static e f(f authenticator) {
        return new e(authenticator);
    }
}
