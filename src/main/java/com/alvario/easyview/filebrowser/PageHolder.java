/*
 * Plain RecyclerView holder for one page's view; bind receives the page controller but does
 * nothing with it.
 */
package com.alvario.easyview.filebrowser;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PageHolder extends RecyclerView.ViewHolder {
    public PageHolder(View itemView) {
        super(itemView);
    }

    public void bind(int pageIndex, FilePageController page) {
    }
}
