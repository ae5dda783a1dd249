/*
 * Shows bookmarked paths from ViewerHelper as one list with their favorite flags cleared, and
 * keeps both toolbars' expand buttons in step with the expand state.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.util.ArrayList;
import java.util.List;

public class RecentPage extends FilePageController {

    public RecentPage() {
        setPageType(3);
    }

    @Override
    public void init(View pageView,
                     int pageIndex,
                     PagerAdapter adapter,
                     Handler handler) {
        super.init(pageView, pageIndex, adapter, handler);
    }

    @Override
    public boolean refreshFilter() {
        try {
            super.refreshFilter();
            // When loading is set after the base call the list is kept; finally clears loading on
            // every exit.
            if (loading) return true;

            String[] bookmarks = ViewerHelper.getBookmarkPaths();
            if (bookmarks != null) {
                // Each entry, favorite flag cleared and normalized, becomes a key with the
                // placeholder value "1"; the keys, not the values, are what gets listed.
                KeyValueStore sorted = new KeyValueStore();
                for (String line : bookmarks) {
                    LibraryEntry be = LibraryEntry.parse(line);
                    if (be == null) continue;

                    be.setFavorite(false);

                    String normalized =
                            PathResolver.normalizePath(getRootView().getContext(), be.toString());
                    sorted.put(normalized, "1");
                }

                List<String> values = new ArrayList<>();
                for (int i = 0; i < sorted.size(); i++) {
                    values.add(sorted.keyAt(i));
                }

                // If the prepared list cannot be transferred, or there are no bookmarks, the raw
                // array is tried next; the expand state is reapplied after whichever succeeds.
                if (canTransfer(values)) {
                    getListAdapter().expandAll(expanded);
                    return true;
                }
            }

            if (canTransferPaths(bookmarks)) {
                getListAdapter().expandAll(expanded);
                return true;
            }
            return false;

        } catch (Exception e) {
            return false;
        } finally {
            loading = false;
        }
    }

    @Override
    public void onViewChanged() {
    	try {
	        // Both bars must exist; otherwise neither expand button is updated.
	        if (getRootView()==null) return;
            View pathView = getTopPathLayout();
            View pathBottomView = getBottomPathLayout();
            if (pathView==null) return;
            if (pathBottomView==null) return;

            Button btnExpand = pathView.findViewById(R.id.btnToolBar_Expand);
            Button btnExpandBottom = pathBottomView.findViewById(R.id.btnToolBar_Expand);
            updateExpandButton(btnExpand, expanded);
            updateExpandButton(btnExpandBottom, expanded);
    	} catch (Exception e) {
    	}
    }
}
