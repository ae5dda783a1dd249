/*
 * Reports feature availability. canUseFeature returns true for every input.
 */
package app.book.nav;

import android.content.Context;

public final class PlatformCheck {

    public static boolean canUseFeature(Context context, boolean feature) {
        return true;
    }

}
