/*
 * Builds a dark confirmation dialog that shows a title, a message and, when the given path parses
 * as a library entry, the file's volume name and location. Tapping the content area or OK reports
 * the path to the listener's onConfirmed. Cancel, back or an outside touch report onCancelled.
 * Each button handler calls the listener inside a try block and then dismisses, so a listener that
 * throws still closes the dialog.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.alvario.easyview.o.R;
import com.alvario.easyview.support.PathResolver;

import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;

public class FileInfoDialog extends BaseDialog {

    public interface FileInfoListener {
        void onConfirmed(FileInfoDialog dialog, String selectedPath);
        void onCancelled(FileInfoDialog dialog);
    }

    private static final Style theme = Style.DARK;
    private FileInfoListener listener = null;

    public FileInfoDialog(Context context, String title, String msg, String path, FileInfoListener listener) {
        super(context, R.layout.dialog_common, R.id.layoutBannerMain, theme, false, false);
        this.listener = listener;
        // An empty title becomes the app name plus the installed version name. If the package
        // lookup fails, the title stays as it was passed.
        if (title == null || title.isEmpty()) {
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                title = FileUtils.getString(context, R.string.app_name) + " " + version;
            }
            catch (PackageManager.NameNotFoundException e) { }
        }
        TextView txtTitle = (TextView) contentView.findViewById(R.id.txtTitle);
        if (txtTitle != null) {
            txtTitle.setText(title);
        }
        TextView lblMsg = contentView.findViewById(R.id.txtMsg);
        if (lblMsg != null) {
            lblMsg.setText(msg);
        }

        LibraryEntry entry = LibraryEntry.parse(path);
        View layerFileInfo = contentView.findViewById(R.id.layerDialog_FileInfo);
        TextView txtVolume = contentView.findViewById(R.id.txtFileName);
        TextView txtPath = contentView.findViewById(R.id.txtFilePath);
        // The info section is shown only when the path parses and all three views exist; otherwise
        // it is hidden.
        if (entry != null && layerFileInfo != null && txtVolume != null && txtPath != null) {
            FileUtils.showView(layerFileInfo);
            // The volume label comes from the path made relative and reduced to its upper volume
            // name. The location label comes from the parent folder, resolved to a storage path
            // and then turned into a location label.
            String volumeName = PathResolver.getUpperVolumeName(PathResolver.getRelativePath(context, entry.getPath()));
            String pathLabel = PathResolver.resolveStoragePath(context, FileUtils.getParentPath(entry.getPath()));
            pathLabel = PathResolver.toLocationLabel(context, pathLabel);
            txtVolume.setText(FileUtils.toDisplayName(volumeName));
            txtPath.setText(pathLabel);
        }
        else {
            FileUtils.hideView(layerFileInfo);
        }

        // A tap anywhere on the content view confirms the path, the same as OK.
        contentView.setOnClickListener(v -> this.onPathClicked(path, v));

        View btnCancel = contentView.findViewById(R.id.btnCancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(this::onCancelClicked);
        }
        View btnOk = contentView.findViewById(R.id.btnOk);
        if (btnOk != null) {
            btnOk.setOnClickListener(v -> this.onOkClicked(path, v));
        }

        dialog = getBuilder().setOnCancelListener(dialog -> onDialogCancelled(dialog)).create();
        dialog.setView(contentView);
    }

    private void onPathClicked(String path, View v) {
        try {
            if (listener != null) {
                listener.onConfirmed(this, path);
            }
        }
        catch (Exception ignore) { }
        getDialog().dismiss();
    }

    private void onCancelClicked(View v) {
        try {
            if (listener != null) {
                listener.onCancelled(this);
            }
        }
        catch (Exception ignore) { }
        // dismiss() does not fire the cancel listener, so onCancelled reaches the listener once
        // per Cancel tap.
        getDialog().dismiss();
    }

    private void onOkClicked(String path, View v) {
        try {
            if (listener != null) {
                listener.onConfirmed(this, path);
            }
        }
        catch (Exception ignore) { }
        getDialog().dismiss();
    }

    /**
     * 다이얼로그 닫힘
     */
    private void onDialogCancelled(DialogInterface dialog) {
        // Runs only for back or outside-touch cancels, which do not pass through the button
        // handlers.
        try {
            if (listener != null) {
                listener.onCancelled(this);
            }
        } catch (Exception ignore) { }
    }

}
