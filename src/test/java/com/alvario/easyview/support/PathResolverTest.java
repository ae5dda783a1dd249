/*
 * Checks PathResolver in both directions between in-app device paths and absolute paths.
 * srv/books/a.txt maps to an absolute path ending in /srv/books/a.txt, which normalizes back to
 * srv/books/a.txt, counts as absolute, gives /books/a.txt as its relative path and srv as its
 * volume. /data/local/a.txt does not count as absolute in this sense. A local path must not get
 * the USB label.
 */
package com.alvario.easyview.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.alvario.easyview.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class PathResolverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void devicePathsMapUnderTheServerCache() {
        String abs = PathResolver.toAbsolutePath(ctx, "srv/books/a.txt");
        assertTrue(abs.startsWith("/") && abs.endsWith("/srv/books/a.txt"));
        assertEquals("srv/books/a.txt", PathResolver.normalizePath(ctx, abs));
        assertTrue(PathResolver.isAbsolutePath(ctx, abs));
        assertEquals("/books/a.txt", PathResolver.getRelativePath(ctx, abs));
        assertEquals("srv", PathResolver.getVolumeName(ctx, abs));
        assertFalse(PathResolver.isAbsolutePath(ctx, "/data/local/a.txt"));
    }

    @Test
    public void localPathWithoutUsbStorageIsNotLabelledUsb() {
        String label = PathResolver.toLocationLabel(ctx, "/data/local/a.txt");
        assertFalse(label, label.startsWith("#" + ctx.getString(com.alvario.easyview.app.R.string.device_usb)));
    }
}
