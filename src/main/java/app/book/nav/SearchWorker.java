/*
 * Keeps a fixed copy of every argument of one search so that the background thread can call
 * FileSearch.searchAll later. It does not read the caller's state again, and it passes the
 * listener through unchanged.
 */
package app.book.nav;

import android.content.Context;

/**
 * Runs one FileSearch.searchAll on the thread startSearch creates, with the arguments startSearch
 * gathered, in searchAll's order.
 */
class SearchWorker implements Runnable {

    private final FileSearch search;
    /**
     * These are final and set once in the constructor, so each value is fixed before the thread
     * starts. Later changes on the caller's side do not reach the search.
     */
    private final String excludeFolders, baseFolder, ignored, ignored2, ignored3, folder, extString, mimeFilter, query, sideCar1, sideCar2;
    private final Context context;
    private final FileSearch.SearchListener listener;

    /**
     * The parameter order follows searchAll rather than the field list, with context fourth and
     * listener after query.
     */
    SearchWorker(FileSearch search, String excludeFolders, String baseFolder, Context context, String ignored, String ignored2, String ignored3, String folder, String extString, String mimeFilter, String query, FileSearch.SearchListener listener, String sideCar1, String sideCar2) {
        this.search = search;
        this.excludeFolders = excludeFolders;
        this.baseFolder = baseFolder;
        this.context = context;
        this.ignored = ignored;
        this.ignored2 = ignored2;
        this.ignored3 = ignored3;
        this.folder = folder;
        this.extString = extString;
        this.mimeFilter = mimeFilter;
        this.query = query;
        this.listener = listener;
        this.sideCar1 = sideCar1;
        this.sideCar2 = sideCar2;
    }

    @Override
    public void run() {
        // This blocks the worker thread until searchAll returns, and anything searchAll throws
        // ends that thread.
        search.searchAll(excludeFolders, baseFolder, context, ignored, ignored2, ignored3, folder, extString, mimeFilter, query, listener, sideCar1, sideCar2);
    }
}
