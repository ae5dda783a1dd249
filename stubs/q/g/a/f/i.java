// Stand-in for the OneDrive SDK's collection page (the SDK is not served): b() the items of the
// page, a() the request builder of the next page or null.
package q.g.a.f;

import java.util.List;

import q.g.a.d.v_2;
import q.g.a.e.o0;

public class i {
    private final List<v_2> items;
    private final o0 next;

    public i(List<v_2> items, o0 next) {
        this.items = items;
        this.next = next;
    }

    public List<v_2> b() {
        return items;
    }

    public o0 a() {
        return next;
    }
}
