// Stand-in for the OneDrive SDK's item model (the SDK is not served): f id, i name, k size,
// h last modified time, q set for folders.
package q.g.a.d;

import java.io.File;
import java.util.Calendar;

public class v_2 {
    public String f;
    public String i;
    public Long k;
    public Calendar h;
    public Object q;

    public static v_2 of(File file, String id) {
        v_2 item = new v_2();
        item.f = id;
        item.i = file.getName();
        item.k = file.length();
        item.h = Calendar.getInstance();
        item.h.setTimeInMillis(file.lastModified());
        item.q = file.isDirectory() ? file.getName() : null;
        return item;
    }
}
