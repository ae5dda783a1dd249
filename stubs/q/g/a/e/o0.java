// Stand-in for the OneDrive SDK's children request builder (the SDK is not served): lists the
// items of a folder of the local store behind q.g.a.d.p_2, all on one page.
package q.g.a.e;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import q.g.a.d.p_2;
import q.g.a.d.v_2;
import q.g.a.f.i;

public class o0 {
    protected final p_2 client;
    protected final String parentId;

    public o0(p_2 client, String parentId) {
        this.client = client;
        this.parentId = parentId;
    }

    public Request a() {
        return new Request();
    }

    public class Request {
        public i get() {
            File folder = client.fileOf(parentId);
            File[] files = folder.listFiles();
            if (files == null) {
                throw new q.g.a.c.b("Not a folder: " + parentId, null);
            }
            List<v_2> items = new ArrayList<>();
            for (File file : files) {
                items.add(v_2.of(file, client.idOf(file)));
            }
            return new i(items, null);
        }
    }
}
