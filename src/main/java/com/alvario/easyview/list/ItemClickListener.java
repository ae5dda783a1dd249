/*
 * Receives taps and long presses on AppAdapter rows with the position and AppInfo, which is null
 * for an out-of-range position.
 */
package com.alvario.easyview.list;

import android.view.View;

public interface ItemClickListener {
    boolean onItemClick(View view, int position, AppInfo item);

    boolean onItemLongClick(View view, int position, AppInfo item);
}
