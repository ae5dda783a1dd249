/*
 * Feeds a list of FilePageController pages to a RecyclerView such as a ViewPager2, inflating one
 * main_page view per position and initializing that page's controller on it. It also fans out
 * refresh, reload, visibility and request calls across the pages. selectedIndex is a public field
 * set from outside; the adapter only reads it.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.book.nav.ExpandableSearchList;
import app.book.nav.FileUtils;
import com.alvario.easyview.list.FileList2;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.PageSelector;

import java.util.ArrayList;

public class PagerAdapter extends RecyclerView.Adapter<PageHolder> {

    public int selectedIndex = 0;
    private final ArrayList<FilePageController> pages;
    private final Handler handler;
    public final AppCompatActivity activity;
    
    public PagerAdapter(AppCompatActivity activity, ArrayList<FilePageController> pages, Handler handler) {
        this.activity = activity;
        this.pages = pages;
        this.handler = handler;
    }

    public void attachPager(ViewPager2 pager) {
        // The pager argument is not kept; only this adapter is published through the static
        // PageSelector.pager.
        PageSelector.pager = this;
    }

    public ArrayList<FilePageController> getPages() {
        return pages;
    }

    public FilePageController getPage(int index) {
        try {
            // Out-of-range indexes give null rather than throwing.
            if (index >= 0 && index < getPages().size()) return getPages().get(index);
        } catch (Exception e) {
        }
        return null;
    }

    public boolean isPageReady(int index) {
        try {
            if (index >= 0 && index < getPages().size()) return getPage(index).isReady();
        } catch (Exception e) {
        }
        return false;
    }

    public View getPageView(int index) {
        try {
            return getPages().get(index).getDelMenuView();
        } catch (Exception e) {
        }
        return null;
    }

    public ExpandableSearchList getPageController(int index) {
        return getPages().get(index).getListAdapter();
    }

    public FileList2 getCurrentList() {
        return getListAt(getSelectedIndex());
    }

    public FileList2 getListAt(int index) {
        return getPages().get(index).getPathAdapter();
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View page = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_page, parent, false);
        return new PageHolder(page);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // Each bind re-runs init on the controller with the bound view; only position 0 also
        // refreshes its list.
        holder.bind(position, getPages().get(position));
        try {
            getPages().get(position).init(holder.itemView, position, PagerAdapter.this, handler);
            if (position == 0) getPages().get(position).refreshFilter();
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        try {
            return getPages().size();
        } catch (Exception e) {
        }
        return 0;
    }

    public void refreshAll() {
        try {
            // One try wraps the whole loop, so a failing page stops the refresh of the pages after
            // it.
            for (int i = 0; i < getPages().size(); i++) {
                FileUtils.recycleView(getPage(i).getDelMenuView());
                getPage(i).onRefresh(null);
            }
        } catch (Exception e) {
        }
    }

    public void reloadAll() {
        try {
            for (int i = 0; i < getItemCount(); i++) {
                // refreshPage catches per page, so one failing page does not stop the rest.
                refreshPage(i);
            }
        } catch (Exception e) {
        }
    }

    private void refreshPage(int position) {
        try {
            getPage(position).onResume();
        } catch (Exception e) {
        }
    }

    public void setEnabledAt(int position, boolean flag) {
        try {
            if (position >= 0 && position < getPages().size()) getPage(position).setShowingAll(flag);
        } catch (Exception e) {
        }
    }

    public void setVisibleAt(int position, boolean flag) {
        try {
            getPage(position).updateToolbarVisibility(flag);
        } catch (Exception e) {
        }
    }

    public boolean containsItem(int id) {
        int i;
        try {
            // The selected page gets the first chance; the loop then asks the others in index
            // order, skipping the selected one, and stops at the first that handles the id.
            if (getPage(getSelectedIndex()).onRequestResult(id)) return true;
            for (i = 0; i < getPages().size(); i++) {
                if (i != getSelectedIndex() && getPage(i).onRequestResult(id)) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public int getSelectedIndex() {
        try {
            return selectedIndex;
        } catch (Exception e) {
        }
        return 0;
    }
}
