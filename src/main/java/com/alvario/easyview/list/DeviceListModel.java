package com.alvario.easyview.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the server/device strip. Each item is a ServerProfile in its serialized form
 * (ServerProfile.toString), which the click handlers turn back with ServerProfile.parse.
 */
public class DeviceListModel {

    public final List<String> items = new ArrayList<>();

    public String getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return "";
    }

    public boolean swap(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) return false;
        String item = items.get(from);
        items.set(from, items.get(to));
        items.set(to, item);
        return true;
    }
}
