// Stand-in for the OneDrive SDK's callback interface (the SDK is not served): a() on success,
// c() on failure.
package q.g.a.b;

import q.g.a.c.b;

public interface c<T> {
    void a(T result);

    void c(b error);
}
