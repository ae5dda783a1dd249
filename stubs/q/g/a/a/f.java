// Stand-in for the OneDrive SDK's MSA authenticator (the SDK is not served). It only carries the
// client id and scopes the app supplies and whether the stand-in sign-in is active.
package q.g.a.a;

public abstract class f {
    private boolean signedIn = false;

    public abstract String i();

    public abstract String[] j();

    public void signIn() {
        signedIn = true;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    // Logs out: the client built on this authenticator refuses further requests.
    public void a() {
        signedIn = false;
    }
}
