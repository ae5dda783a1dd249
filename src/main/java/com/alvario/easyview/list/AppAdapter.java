/*
 * Shows AppInfo rows in a RecyclerView, each with label, package name and icon, and forwards taps
 * and long presses to an ItemClickListener. The rows come from the public items field, which the
 * controller fills before calling notifyDataSetChanged. Icons are loaded on bind through
 * AppInfo.loadIcon, which caches the drawable in the AppInfo.
 */
package com.alvario.easyview.list;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    /**
     * Filled from outside; after any change the adapter must be notified, as
     * AppListController.setItems does.
     */
    public final List<AppInfo> items = new ArrayList<>();
    public ItemClickListener listener;

    public AppAdapter() {
        items.clear();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null outside the range, which also covers RecyclerView.NO_POSITION (-1) when a click
     * arrives for a row that is no longer bound.
     */
    public AppInfo getItem(int p) {
        if ((p >= 0) && (p < items.size())) {
            return items.get(p);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {

        LinearLayout layerAppInfo = holder.getLayerAppInfo();
        LinearLayout layerAppInfoMain = holder.getLayerAppInfoMain();
        TextView txtAppName = holder.getNameView();
        TextView txtPackageName = holder.getPackageView();
        ImageView imageView = holder.getIcon();

        // If the row layout lacks any expected view the row is left unbound, keeping whatever text
        // and icon it showed before.
        if (layerAppInfo == null) return;
        if (layerAppInfoMain == null) return;
        if (txtAppName == null) return;
        if (txtPackageName == null) return;
        if (imageView == null) return;

        AppInfo appInfo = items.get(position);
        String app_name = "";
        String pkg_name = "";
        if (appInfo != null) {
            app_name = appInfo.getLabel();
            pkg_name = appInfo.getPackageName();
            // The worker thread only posts to the UI thread; loadIcon and setImageDrawable both
            // run there, so the view is touched only on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The cast fails unless the row's context is an Activity; that exception
                        // is swallowed and the icon is left unchanged.
                        Activity activity = (Activity) holder.itemView.getContext();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Drawable d = appInfo.loadIcon(holder.itemView.getContext());
                                imageView.setImageDrawable(d);
                            }
                        });
                    } catch (Exception ignore) {}
                }
            }).start();
        }
        // A null AppInfo leaves both texts empty.
        txtAppName.setText(app_name);
        txtPackageName.setText(pkg_name);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.lv_app_info, parent, false);
        return new AppViewHolder(view);
    }

    /**
     * Inner, not static, so clicks can reach the adapter's listener and getItem.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout layerAppInfo;
        private final LinearLayout layerAppInfoMain;
        private final TextView nameView;
        private final TextView packageView;
        private final ImageView icon;

        public AppViewHolder(View view) {
            super(view);
            layerAppInfo = view.findViewById(R.id.layerAppInfo);
            layerAppInfoMain = view.findViewById(R.id.layerAppInfoMain);
            nameView = view.findViewById(R.id.txtAppName);
            packageView = view.findViewById(R.id.txtPackageName);
            icon = view.findViewById(R.id.imgAppInfo);

            // Only the main layer takes clicks; the outer layer has none.
            layerAppInfoMain.setOnClickListener(view1 -> onItemClick(view1));
            layerAppInfoMain.setOnLongClickListener(view12 -> onItemLongClick(view12));
        }

        private void onItemClick(View view) {
            if (listener != null) {
                int p = getBindingAdapterPosition();
                // The boolean returned by onItemClick is ignored here.
                listener.onItemClick(view, p, getItem(p));
            }
        }

        private boolean onItemLongClick(View view) {
            if (listener != null) {
                int p = getBindingAdapterPosition();
                // Returning true from the listener consumes the long press, so no click follows
                // it.
                return listener.onItemLongClick(view, p, getItem(p));
            }
            return false;
        }

        public ImageView getIcon() {
            return icon;
        }

        public LinearLayout getLayerAppInfo() {
            return layerAppInfo;
        }

        public LinearLayout getLayerAppInfoMain() {
            return layerAppInfoMain;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getPackageView() {
            return packageView;
        }
    }
}
