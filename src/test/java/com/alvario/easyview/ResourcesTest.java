/*
 * Checks under the host runner that the running app's package is com.alvario.easyview and that
 * app_name reads the same through the package's own R and through com.alvario.easyview.o.R.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class ResourcesTest {
    @Test
    public void theAppReadsItsOwnResourcesThroughEachImportedR() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("com.alvario.easyview", ctx.getPackageName());
        assertEquals(ctx.getString(R.string.app_name), ctx.getString(com.alvario.easyview.o.R.string.app_name));
    }
}
