package com.alvario.easyview.list;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Layout of the breadcrumb bar (lvCurPath): one horizontal row of path segments.
 */
public class PathBarLayoutManager extends LinearLayoutManager {

    public PathBarLayoutManager() {
        // LinearLayoutManager keeps no reference to the context it is given.
        super(null, HORIZONTAL, false);
    }
}
