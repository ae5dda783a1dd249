/*
 * Binds each model string to a row of a horizontal list. A string that parses as a ServerProfile
 * shows a name and a protocol icon; any other string shows as raw text. The constructor wires the
 * layout manager and this adapter into the RecyclerView, so callers only fill the model through
 * clear, addItem or swapItems and then report the changes. Clicks read the item from the shared
 * DeviceListModel at the holder's current position and pass it to the registered listener.
 */
package com.alvario.easyview.list;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.o.R;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;

import app.book.nav.ServerProfile;

/**
 * The server/device strip of the main screen: a horizontal list over a DeviceListModel, one row
 * (icon and name) per serialized ServerProfile. Built like FolderListController and FolderAdapter.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private final Activity activity;
    private final RecyclerView recyclerView;
    private final DeviceListModel model;
    private final LinearLayoutManager layoutManager;
    /**
     * Null until set; a click or long click with no listener is ignored.
     */
    private FolderItemListener clickListener;
    private FolderItemListener longClickListener;

    public DeviceListAdapter(Activity activity, RecyclerView recyclerView, DeviceListModel model) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.model = model;
        this.layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // With no RecyclerView the adapter only holds the model, and scrollToPosition then does
        // nothing.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(this);
        }
    }

    public DeviceListModel getModel() {
        return model;
    }

    public void setOnItemClickListener(FolderItemListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(FolderItemListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Sends no notice; call notifyChanged after refilling so the list drops the old rows.
     */
    public void clear() {
        model.items.clear();
    }

    /**
     * notify true tells the list about the new row at once; false leaves it to notifyChanged.
     */
    public void addItem(String item, boolean notify) {
        model.items.add(item);
        if (notify) {
            notifyItemInserted(model.items.size() - 1);
        }
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public void swapItems(int from, int to) {
        // model.swap rejects out-of-range positions, and then no notice goes out. The changed
        // notices rebind both positions so each shows the item now stored there.
        if (model.swap(from, to)) {
            notifyItemMoved(from, to);
            notifyItemChanged(from);
            notifyItemChanged(to);
        }
    }

    /**
     * Both values come from the layout manager and are RecyclerView.NO_POSITION while no row is
     * shown.
     */
    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    public void scrollToPosition(int position) {
        // Positions outside the model are ignored; for example, 3 is ignored when there are three
        // items.
        if (recyclerView != null && position >= 0 && position < model.items.size()) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public int getItemCount() {
        return model.items.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        ServerProfile profile = ServerProfile.parse(model.getItem(position));
        // A string that ServerProfile.parse rejects is still shown as its own text, without an
        // icon.
        if (profile == null) {
            holder.nameView.setText(model.getItem(position));
            holder.nameView.setTextColor(Color.parseColor(Colors.colorText));
            holder.icon.setImageDrawable(null);
            return;
        }
        // An app shortcut's id is "app_<package>"; its label is stored as the host.
        holder.nameView.setText(profile.getProtocol() == ServerProfile.ProtocolType.APP ? profile.getHost() : profile.getDisplayName());
        holder.nameView.setTextColor(Color.parseColor(Colors.colorText));
        // The icon is looked up by name among the theme's drawables. A result of 0 or less means
        // none was found, and the icon is then cleared so a recycled holder does not keep the
        // previous row's image.
        int icon = ThemeHelper.getDrawableResId(activity, ViewerHelper.getDeviceIconName(profile.getProtocol()));
        if (icon > 0) {
            holder.icon.setImageResource(icon);
        } else {
            holder.icon.setImageDrawable(null);
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView nameView;

        public DeviceViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.imgDevice_Row);
            nameView = view.findViewById(R.id.txtDevice_Row);
            view.setOnClickListener(this::onItemClick);
            view.setOnLongClickListener(this::onItemLongClick);
        }

        private void onItemClick(View view) {
            // The position is read at click time rather than kept from binding, since rows move
            // after swapItems; NO_POSITION means the holder is not bound to a current item.
            int p = getBindingAdapterPosition();
            if (clickListener != null && p != RecyclerView.NO_POSITION) {
                clickListener.onFolderItem(view, p, model.getItem(p));
            }
        }

        private boolean onItemLongClick(View view) {
            int p = getBindingAdapterPosition();
            if (longClickListener != null && p != RecyclerView.NO_POSITION) {
                // The listener's result tells the system whether the long press was consumed;
                // without a listener it is not consumed.
                return longClickListener.onFolderItem(view, p, model.getItem(p));
            }
            return false;
        }
    }
}
