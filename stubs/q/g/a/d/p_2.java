// Stand-in for the OneDrive SDK's client (the SDK is not served). Sign-in is a plain stand-in;
// the drive behind it is a small working store that keeps the items in a local folder. An item's
// id is its path below that folder, and "root" is the folder itself.
package q.g.a.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import q.g.a.a.f;
import q.g.a.c.e;

public class p_2 {
    private final File root;
    private final e config;

    public p_2(File root, e config) {
        this.root = root;
        this.config = config;
    }

    public Drive c() {
        return new Drive();
    }

    public f b() {
        return config.getAuthenticator();
    }

    public File fileOf(String id) {
        if (!b().isSignedIn()) {
            throw new q.g.a.c.b("Not signed in", null);
        }
        config.d().log("item " + id);
        return id == null || id.isEmpty() || id.equals("root") ? root : new File(root, id);
    }

    public String idOf(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public class Drive {
        public ItemBuilder c(String id) {
            return new ItemBuilder(id);
        }
    }

    public class ItemBuilder {
        private final String id;

        ItemBuilder(String id) {
            this.id = id;
        }

        public k getChildren() {
            return new k(p_2.this, id);
        }

        public Content getContent() {
            return new Content(id);
        }

        public ItemRequest a() {
            return new ItemRequest(id);
        }
    }

    public class Content {
        private final String id;

        Content(String id) {
            this.id = id;
        }

        public Content a() {
            return this;
        }

        public InputStream get() throws IOException {
            return new FileInputStream(fileOf(id));
        }

        public v_2 b(byte[] bytes) throws IOException {
            File file = fileOf(id);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return v_2.of(file, idOf(file));
        }
    }

    public class ItemRequest {
        private final String id;

        ItemRequest(String id) {
            this.id = id;
        }

        // Applies the patch's name: the item is renamed in its folder.
        public v_2 c(v_2 patch) {
            File file = fileOf(id);
            // Only the patch's name is used here and every other field is ignored, so a patch that
            // sets a new parent folder does not move the item, whereas the OneDrive service
            // applies each property sent in a PATCH request, which is how it moves items.
            File target = new File(file.getParentFile(), patch.i);
            if (!file.renameTo(target)) {
                throw new q.g.a.c.b("Rename failed: " + id, null);
            }
            return v_2.of(target, idOf(target));
        }

        public void delete() {
            if (!deleteTree(fileOf(id))) {
                throw new q.g.a.c.b("Delete failed: " + id, null);
            }
        }

        private boolean deleteTree(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
            return file.delete();
        }
    }
}
