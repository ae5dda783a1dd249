/*
 * Holds an app's label and package name and lazily loads its icon by package name.
 */
package com.alvario.easyview.list;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.book.nav.FileUtils;

public class AppInfo {

    private String label = "";
    private String packageName = "";
    private Drawable icon = null;

    public AppInfo() {
        this.label = "";
        this.packageName = "";
        this.icon = null;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The first successful load is cached in icon; if loading throws, null is returned and icon
     * stays null, so the next call tries again.
     */
    public Drawable loadIcon(Context context) {
        try {
            if (icon == null) {
                icon = FileUtils.getAppIcon(context, packageName);
            }
            return icon;
        } catch (Exception ignore) {}
        return null;
    }

    public AppInfo(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
        this.icon = null;
    }
}
