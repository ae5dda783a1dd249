/*
 * Shows a list of path strings as a horizontal breadcrumb: updateSegments replaces the list, and
 * refresh redraws it and scrolls to its last entry. Each row shows only the last name of its
 * path's display form, with " >" after every row but the last. A click gives the full stored path
 * to the listener.
 */
package com.alvario.easyview.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.o.R;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.PathResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The breadcrumb bar of the file page. Each item is a cumulative folder path ("sd", "sd/Books",
 * ...); a row shows its last name and a click hands the whole path to the listener.
 */
public class FileList2 extends RecyclerView.Adapter<FileList2.SegmentViewHolder> {

    public final List<String> items = new ArrayList<>();
    private final Context context;
    private final RecyclerView recyclerView;
    private FolderItemListener clickListener;

    public FileList2(Context context, RecyclerView recyclerView, PathBarLayoutManager layoutManager) {
        this.context = context;
        this.recyclerView = recyclerView;
        // The bar's layout manager comes from the caller; without a RecyclerView nothing is
        // attached and refresh only notifies.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(this);
        }
    }

    public void setOnItemClickListener(FolderItemListener listener) {
        this.clickListener = listener;
    }

    /**
     * The elements are copied into items, so later changes to the segments list do not reach the
     * bar.
     */
    public void updateSegments(List<String> segments) {
        items.clear();
        items.addAll(segments);
        refresh();
    }

    /**
     * Redraws the bar and keeps its last (current) folder in view.
     */
    public void refresh() {
        notifyDataSetChanged();
        if (recyclerView != null && !items.isEmpty()) {
            recyclerView.scrollToPosition(items.size() - 1);
        }
    }

    /**
     * Out-of-range positions give an empty string instead of throwing.
     */
    public String getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return "";
    }

    /**
     * Trailing slashes are cut but a lone "/" is kept, and then the text after the last slash is
     * taken. For example, "/storage/Books/" gives "Books", "/" stays "/", and a name with no slash
     * is returned whole.
     */
    String segmentName(String path) {
        String display = PathResolver.toDisplayPath(context, path);
        while (display.length() > 1 && display.endsWith("/")) {
            display = display.substring(0, display.length() - 1);
        }
        int slash = display.lastIndexOf('/');
        if (slash >= 0 && slash < display.length() - 1) {
            display = display.substring(slash + 1);
        }
        return display;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SegmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_path_bar, parent, false);
        return new SegmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SegmentViewHolder holder, int position) {
        String name = segmentName(getItem(position));
        // With three segments, rows 0 and 1 read "name >" and row 2, the current folder, has no
        // arrow.
        holder.nameView.setText(position < items.size() - 1 ? name + " >" : name);
        holder.nameView.setTextColor(Color.parseColor(Colors.colorText));
    }

    public class SegmentViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;

        public SegmentViewHolder(View view) {
            super(view);
            // The root of the row layout must itself be a TextView, or this cast throws.
            nameView = (TextView) view;
            view.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // NO_POSITION means the row is not bound to a current item, so the click is dropped.
            int p = getBindingAdapterPosition();
            if (clickListener != null && p != RecyclerView.NO_POSITION) {
                clickListener.onFolderItem(view, p, getItem(p));
            }
        }
    }
}
