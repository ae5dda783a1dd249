// Stand-in for the OneDrive SDK's client exception (the SDK is not served).
package q.g.a.c;

public class b extends RuntimeException {
    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
