// Stand-in for the GPUImage class (minified "a") of cn.jarlen.gpuimagelibrary, an OpenGL ES image
// filter library that is not served here. A GPU is a device: this plain stand-in renders nothing
// and hands back the bitmap it was given. Only the members the project calls are here.
package cn.jarlen.gpuimagelibrary;

import android.content.Context;
import android.graphics.Bitmap;

public class a {
    private Bitmap image;
    private c filter;

    public a(Context context) {
    }

    /** setImage */
    public void f(Bitmap bitmap) {
        image = bitmap;
    }

    /** setFilter */
    public void e(c filter) {
        this.filter = filter;
    }

    /** getBitmapWithFilterApplied: no GPU here, so the image comes back as it was set. */
    public Bitmap b() {
        return image;
    }
}
