/*
 * Browses folders: page type 0 loads a chosen or remembered folder through ViewerHelper's transfer
 * state holder and can step up to a parent. Choosing a list entry, refreshing the filter and going
 * up all end in loadPath or a direct startLoad. loadPath records the folder in
 * ViewerHelper.lastFolder, which the next refresh and the next parent step start from.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import com.alvario.easyview.filelist.FileRowRenderer;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;

public class PathPage extends FilePageController {

    public PathPage() {
        setPageType(0);
    }

    @Override
    public void init(View pageView,
                     int pageIndex,
                     PagerAdapter adapter,
                     Handler handler) {
        super.init(pageView, pageIndex, adapter, handler);
        try {
            // Item clicks are routed to onPathChosen; a missing adapter is ignored.
            getPathAdapter().setOnItemClickListener(this::onPathChosen);
        } catch (Exception ignored) {
        }
    }

    private boolean onPathChosen(View view, int index, String name) {
        try {
            // Acts only while the page type is still 0, as set in the constructor.
            if (getPageType() != 0) return false;
            LibraryEntry e = LibraryEntry.parse(name);
            if (e == null) return false;
            FileRowRenderer.loadPending = true;
            loadPath(e.getPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean refreshFilter() {
        // An empty path makes loadPath walk its fallback chain.
        return loadPath("");
    }

    @Override
    public boolean loadPath(String path) {
        try {
            super.loadPath(path);
            // When loading is set after the base call nothing is loaded; finally clears loading on
            // every exit.
            if (loading) return true;

            // Fallback order: last folder, last search, last history name, default path, then the
            // "#SD" location. A candidate is skipped if it is "/" or PathResolver.isAbsolutePath
            // reports true, so the first one passing both tests wins; "#SD" is taken without the
            // test. A null path throws here and returns false.
            if (path.isEmpty()) {
                String fallback = ViewerHelper.lastFolder;
                path = fallback.equals("/")
                        || PathResolver.isAbsolutePath(getRootView().getContext(), fallback)
                        ? "" : fallback;

                if (path.isEmpty()) {
                    fallback = ViewerHelper.lastSearch;
                    path = fallback.equals("/")
                            || PathResolver.isAbsolutePath(getRootView().getContext(), fallback)
                            ? "" : fallback;
                }
                if (path.isEmpty()) {
                    fallback = ViewerHelper.getLastHistoryName(getRootView().getContext());
                    path = fallback.equals("/")
                            || PathResolver.isAbsolutePath(getRootView().getContext(), fallback)
                            ? "" : fallback;
                }
                if (path.isEmpty()) {
                    fallback = ViewerHelper.getDefaultPath();
                    path = fallback.equals("/")
                            || PathResolver.isAbsolutePath(getRootView().getContext(), fallback)
                            ? "" : fallback;
                }
                if (path.isEmpty()) {
                    path = FileUtils.hashToPath(getRootView().getContext(), "#SD");
                }
            }

            // The chosen path is made absolute and normalized before it is stored, saved and
            // loaded.
            String absPath = PathResolver.toAbsolutePath(getRootView().getContext(), path);
            path = PathResolver.normalizePath(getRootView().getContext(), absPath);

            // Stored here so refreshPage and the next empty-path load start from this folder.
            ViewerHelper.lastFolder = path;
            ViewerHelper.transferStateHolder().saveFolder(getRootView().getContext(), path);
            ViewerHelper.transferStateHolder().loadFolder(getRootView().getContext(), handler, path, false);
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            loading = false;
        }
    }

    @Override
    public boolean refreshPage() {
        try {
            super.refreshPage();

            String raw = ViewerHelper.lastFolder;
            String base = PathResolver.normalizePath(getRootView().getContext(), raw);
            base = FileUtils.trimPath(base);

            boolean isAbsolute = PathResolver.isAbsolutePath(getRootView().getContext(), base);

            // Steps up one level from the trimmed last folder; a null, empty or "/" parent means
            // there is nothing above, and the method returns false.
            raw = FileUtils.parentOf(base);
            String path = FileUtils.trimPath(raw);

            if (path==null) return false;
            if (path.isEmpty()) return false;
            if (path.equals("/")) return false;

            // A parent equal to the folder, ignoring case, means no higher level: a non-absolute
            // folder stops here, while an absolute one jumps to the last search or, if that is
            // empty, the "#SD" location.
            if (path.equalsIgnoreCase(base)) {
                if (!isAbsolute) return false;

                path = ViewerHelper.lastSearch;

                if (path.isEmpty())
                    path = FileUtils.trimPath(FileUtils.hashToPath(getRootView().getContext(), "#SD"));
            }

            path = PathResolver.normalizePath(getRootView().getContext(), path);

            // A non-absolute target is saved and loaded directly with all extensions under the
            // current token, and startLoad's result is returned; an absolute one goes through
            // loadPath.
            if (!isAbsolute) {
                if (path==null) return false;
                if (path.isEmpty()) return false;
                if (path.equals("/")) return false;

                ViewerHelper.transferStateHolder().saveFolder(getRootView().getContext(), path);
                return ViewerHelper.transferStateHolder().startLoad(
                        ViewerHelper.transferStateHolder().currentToken(),
                        getRootView().getContext(),
                        handler,
                        path,
                        FileTypes.getAllExtensions(),
                        false
                );
            }

            return loadPath(path);

        } catch (Exception e) {
            return false;
        }
    }
}
