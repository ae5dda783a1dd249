/*
 * Lists recent entries from ViewerHelper, narrowed by the favorite scope, each stored under an
 * ordering key and shown as a normalized string. refreshFilter runs the base refresh first and
 * backs off when loading is set; with no recent list it hands the null array on to
 * canTransferPaths.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;

import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.LibraryEntry;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

import java.util.ArrayList;
import java.util.List;

public class FolderPage extends FilePageController {

    public FolderPage() {
        setPageType(2);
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
            // When loading is set after the base call the list is left as it is; the finally block
            // clears loading on every exit, this one included.
            if (loading) return true;

            String[] recent = ViewerHelper.getRecentNames(false);
            if (recent != null) {
                KeyValueStore sorted = new KeyValueStore();
                for (String line : recent) {
                    LibraryEntry re = LibraryEntry.parse(line);
                    if (re == null) continue;

                    // favFolder skips entries where isNotFavorite() is true and favFile skips
                    // those where it is false; favAll keeps every entry.
                    if ((filter == FavoriteScope.favFolder && re.isNotFavorite())
                            || (filter == FavoriteScope.favFile && !re.isNotFavorite())) {
                        continue;
                    }

                    String lower = re.getPath().toLowerCase();

                    String sortKey;
                    // Keys start with "0" plus rank and tail when isNotFavorite() is true, and
                    // with "1" plus the lowered path otherwise, which keeps the two groups apart
                    // by key.
                    if (re.isNotFavorite()) {
                        String tail = FileUtils.sortTail(lower);
                        sortKey = "0" + FileUtils.sortRank(lower) + " " + tail;
                    } else {
                        sortKey = "1" + lower;
                    }

                    String normalized =
                            PathResolver.normalizePath(getRootView().getContext(), re.toString());
                    sorted.put(sortKey, normalized);
                }

                List<String> values = new ArrayList<>();
                for (int i = 0; i < sorted.size(); i++) {
                    values.add(sorted.valueAt(i));
                }

                return canTransfer(values);
            }

            return canTransferPaths(recent);

        } catch (Exception e) {
            return false;
        } finally {
            loading = false;
        }
    }
}
