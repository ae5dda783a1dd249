package com.alvario.easyview.list;

import android.view.View;

/**
 * Click and long-click callback of FolderAdapter rows: the row view, its position and its item.
 * True means the item was taken.
 */
public interface FolderItemListener {
    boolean onFolderItem(View view, int position, String item);
}
