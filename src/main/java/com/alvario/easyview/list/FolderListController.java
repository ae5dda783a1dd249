/*
 * Binds a FolderAdapter to a RecyclerView with a linear layout manager and feeds it entry strings;
 * it starts horizontal and can switch orientation while keeping its scroll position.
 */
package com.alvario.easyview.list;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FolderListController {

    protected final FolderAdapter adapter;
    protected final RecyclerView recyclerView;
    private boolean horizontal = true;
    protected RecyclerView.LayoutManager layoutManager = null;

    public FolderListController(Context context, RecyclerView recyclerView, FolderAdapter adapter) {

        this.layoutManager = new LinearLayoutManager(context);
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.recyclerView.setAdapter(adapter);
        setHorizontal(horizontal);
    }

    public void setItems(List<String> items) {

        if (adapter == null) return;

        // Copies the given list into the adapter and redraws every row.
        adapter.items.clear();
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public void setListener(FolderItemListener listener) {
        if (adapter == null) return;
        // Only the tap listener is set here; the adapter's long-press listener is left as it is.
        adapter.setClickListener(listener);
    }

    public void setHorizontal(boolean horizontal) {

        if (recyclerView == null) return;

        this.horizontal = horizontal;

        int firstVisible = 0;
        if (recyclerView.getLayoutManager() != null) {
            // Captured before the switch: with item 4 first visible, the list returns to item 4
            // after the orientation changes; the cast assumes any manager already set is a
            // LinearLayoutManager.
            firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(recyclerView.getContext());
        }
        if (this.horizontal) {
            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        } else {
            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(firstVisible);
    }
}
