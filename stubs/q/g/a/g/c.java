// Stand-in for the OneDrive SDK's logging levels (the SDK is not served).
package q.g.a.g;

public enum c {
    Error, Debug
}
