// Stand-in for the OneDrive SDK's item collection request builder (the SDK is not served): the
// children of a folder of the local store, and a child by name.
package q.g.a.d;

import q.g.a.e.o0;

public class k extends o0 {
    public k(p_2 client, String parentId) {
        super(client, parentId);
    }

    public p_2.ItemBuilder b(String name) {
        String id = client.idOf(client.fileOf(parentId));
        return client.c().c(id.isEmpty() ? name : id + "/" + name);
    }
}
