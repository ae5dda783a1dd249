/*
 * Lists folder entries, given as strings, in a RecyclerView with indentation by depth. Each entry
 * is either display text after a separator character or a path parsed by LibraryEntry; a path gets
 * a "_$_NN" prefix, NN the two-digit count of its slashes, which onBindViewHolder then strips to
 * choose icons and indent width. Image file paths are shown as their parent folder. Taps go to
 * clickListener and long presses to longClickListener, both receiving the entry string.
 */
package com.alvario.easyview.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.o.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    /**
     * Filled by FolderListController.setItems; call notifyDataSetChanged after any direct change.
     */
    public final List<String> items = new ArrayList<>();
    public FolderItemListener clickListener;
    /**
     * Has no setter and is set only by assigning this field; while null, long presses are not
     * consumed.
     */
    public FolderItemListener longClickListener;

    public FolderAdapter() {
        items.clear();
    }

    public void setClickListener(FolderItemListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Out-of-range positions, such as NO_POSITION after a row is unbound, give an empty string.
     */
    public String getItem(int p) {
        if ((p >= 0) && (p < items.size())) {
            return items.get(p);
        }
        return "";
    }

    String withDepthPrefix(String path) {

        String str = FileUtils.normalizePath(path);
        int len = str.length();

        String prefix = "";
        // An existing five-character prefix ("_$_" plus two digits) is kept as is instead of being
        // counted again.
        if (len >= 5 && str.startsWith("_$_")) {
            prefix = str.substring(0, 5);
            str = str.substring(5);
        }

        if (prefix.isEmpty()) {
            int count = 0;
            // Counts slashes by cutting the string after each one, leaving the last segment: a
            // normalized "a/b/c" gives count 2 and str "c", so the result is "_$_02c".
            while (true) {
                int index = str.indexOf('/');
                if (index < 0) {
                    break;
                }
                count++;
                str = str.substring(index + 1);
            }
            prefix = "_$_" + String.format(Locale.getDefault(), "%02d", count);
        }

        return prefix + str;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {

        LinearLayout layerZipFolder = holder.getLayerZipFolder();
        LinearLayout layerZipFolderMain = holder.getLayerZipFolderMain();
        TextView folderView = holder.getFolderView();
        TextView depthView = holder.getDepthView();
        ImageView icon = holder.getIcon();
        ImageView subIcon = holder.getSubIcon();

        if (layerZipFolder == null) return;
        if (layerZipFolderMain == null) return;
        if (folderView == null) return;
        if (depthView == null) return;
        if (icon == null) return;
        if (subIcon == null) return;

        String item = items.get(position);
        String str;
        // Only a separator after the first character counts; with one, the text after it is shown
        // and no depth prefix is added.
        int sep_index = item.indexOf(String.format(Locale.getDefault(), "%c", (int) 5));
        if (sep_index > 0) {
            str = item.substring(sep_index + 1);
        } else {
            // An image entry is replaced by its parent path so the row names the folder that holds
            // it.
            if (FileUtils.hasExtension(item, FileTypes.getBasicImageExtensions())) {
                // The parent within the last of the tab-joined parts, so it stays inside an archive
                int last = item.lastIndexOf('\t') + 1;
                item = item.substring(0, last) + FileUtils.normalizePath(FileUtils.getParentPath(item.substring(last)));
            }
            LibraryEntry entry = LibraryEntry.parse(item);
            // An entry LibraryEntry cannot parse leaves the row unbound.
            if (entry == null) return;
            str = entry.formatPath(true, true, "/");
            if (str.startsWith("/")) {
                str = str.substring(1);
            }
            str = withDepthPrefix(str);
        }

        // An empty result falls back to the raw entry.
        if (str.isEmpty()) str = item;
        str = str.trim();
        String depth_str = "0";
        // The two characters after "_$_" give the depth: "_$_02c" gives level 2 and text "c"; text
        // without a prefix gets level 0, and digits that fail to parse also give 0.
        if (str.startsWith("_$_")) {
            depth_str = str.substring(3, 5);
            str = str.substring(5);
        }
        int level;
        try {
            level = Integer.parseInt(depth_str);
        } catch (Exception ignore) {
            level = 0;
        }
        if (level < 0) level = 0;

        if (level > 0) {
            FileUtils.hideView(icon, false);
            FileUtils.setVisible(subIcon);
            // The indent is 5 pixels per level beyond the first: level 1 hides the indent view,
            // level 3 makes it 10 pixels wide.
            int w = (level - 1) * 5;
            if (w == 0) {
                FileUtils.setGone(depthView);
            } else {
                FileUtils.setVisible(depthView);
                depthView.setWidth(w);
            }
        } else {
            // Top level shows the main icon alone, with no sub icon and no indent.
            FileUtils.setVisible(icon);
            FileUtils.setGone(subIcon);
            FileUtils.setGone(depthView);
        }

        // Single-character text is shown without formatDisplayName.
        if (str.length() >= 2) {
            str = FileUtils.formatDisplayName(str);
        }
        folderView.setText(str);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.lv_zip_folder, parent, false);
        return new FolderViewHolder(view);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout layerZipFolder;
        private final LinearLayout layerZipFolderMain;
        private final TextView folderView;
        private final TextView depthView;
        private final ImageView icon;
        private final ImageView subIcon;

        public FolderViewHolder(View view) {
            super(view);
            layerZipFolder = view.findViewById(R.id.layerZipFolder);
            layerZipFolderMain = view.findViewById(R.id.layerZipFolderMain);
            folderView = view.findViewById(R.id.txtZipFolder);
            depthView = view.findViewById(R.id.txtZipDepth);
            icon = view.findViewById(R.id.imgZipFolder);
            subIcon = view.findViewById(R.id.imgZipFolder_Sub);

            layerZipFolderMain.setOnClickListener(view1 -> onItemClick(view1));
            layerZipFolderMain.setOnLongClickListener(view12 -> onItemLongClick(view12));
        }

        private void onItemClick(View view) {
            if (clickListener != null) {
                int p = getBindingAdapterPosition();
                // Listeners get the raw entry string, separator and all, not the displayed text.
                clickListener.onFolderItem(view, p, getItem(p));
            }
        }

        private boolean onItemLongClick(View view) {
            if (longClickListener != null) {
                int p = getBindingAdapterPosition();
                return longClickListener.onFolderItem(view, p, getItem(p));
            }
            return false;
        }

        public ImageView getIcon() {
            return icon;
        }

        public ImageView getSubIcon() {
            return subIcon;
        }

        public LinearLayout getLayerZipFolder() {
            return layerZipFolder;
        }

        public LinearLayout getLayerZipFolderMain() {
            return layerZipFolderMain;
        }

        public TextView getFolderView() {
            return folderView;
        }

        public TextView getDepthView() {
            return depthView;
        }
    }

}
