/*
 * Fills the page type 1 list from ViewerHelper.getHistoryNames(true), backing off while loading is
 * set.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;

import com.alvario.easyview.support.ViewerHelper;

public class RootPage extends FilePageController {

    public RootPage() {
        setPageType(1);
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
            if (loading) return true;

            String[] driveList = ViewerHelper.getHistoryNames(true);
            // The transfer result is not checked; the method reports true unless something throws.
            canTransferPaths(driveList);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            loading = false;
        }
    }
}
