/*
 * Asks for a new name for one file, prefilled with its current name, and reports the full old and
 * new paths to the listener. onShown, hooked in through showListener, focuses the field, selects
 * the part before the extension and shows the keyboard. OK compares the trimmed text with the old
 * name and reports either a rename or a cancel, while Cancel and back both report onCancelled.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import com.alvario.easyview.o.R;

import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;

public class RenameDialog extends BaseDialog {

    public interface RenameListener {
        void onRenamed(RenameDialog dialog, String oldName, String newName);
        void onCancelled(RenameDialog dialog);
    }

    private static final BaseDialog.Style theme = BaseDialog.Style.DARK;
    private final RenameListener listener;
    /**
     * Full path and name parsed from the selected entry; both stay empty when the entry does not
     * parse.
     */
    public String filePath = "";
    public String fileName = "";
    private EditText edtName_Rename = null;

    @SuppressLint("InflateParams")
    public RenameDialog(Context context, String selectedPath, RenameListener listener) {
        super(context, R.layout.dialog_file_rename, 0, theme, false);
        this.listener = listener;
        LibraryEntry entry = LibraryEntry.parse(selectedPath);
        if (entry != null) {
            filePath = entry.getPath();
            fileName = FileUtils.getFileName(filePath);
        }
        edtName_Rename = (EditText) contentView.findViewById(R.id.edFileRenameNew);
        if (edtName_Rename != null) {
            edtName_Rename.setText(fileName);
            try {
                edtName_Rename.requestFocus();
            } catch (Exception e) { }
        }
        dialog = getBuilder().setPositiveButton(android.R.string.ok, (dialog, id) -> onPositiveClicked(selectedPath, dialog, id))
            .setNegativeButton(android.R.string.cancel, (dialog, id) -> onNegativeClicked(dialog, id))
            .setOnCancelListener(dialog -> onCancelled(dialog)).create();
        dialog.setView(contentView);
        showListener = dialog -> onShown(dialog);
    }

    private void onShown(BaseDialog dialog) {
        try {
            if (edtName_Rename != null) {
                edtName_Rename.requestFocus();
                // Selects only the base name: for "story.txt" n is 5, which selects "story". A
                // leading-dot name such as ".hidden" (n is 0) or a name with no dot (n is -1) gets
                // no selection.
                int n = fileName.lastIndexOf(".");
                if (n > 0)
                    edtName_Rename.setSelection(0, n);
                // setShowSoftInputOnFocus exists only from API 21 (Lollipop), which is why the
                // version is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    edtName_Rename.setShowSoftInputOnFocus(true);
                // The keyboard is requested only when the field actually takes focus.
                if (edtName_Rename.requestFocus())
                    FileUtils.showKeyboard(edtName_Rename.getContext(), edtName_Rename);
            }
        } catch (Exception ignore) { }
    }

    private void onPositiveClicked(String selectedPath, DialogInterface dialog, int id) {
        try {
            if (listener != null) {
                // The listener receives full paths built as the parent with a separator appended
                // plus each name, even though its parameters are named oldName and newName.
                String parent = FileUtils.appendSeparator(FileUtils.getParentPath(filePath));
                String oldName = this.fileName;
                String newName = getNewName();
                // An empty or unchanged name after trimming is reported as a cancel, not a rename.
                if (newName == null || newName.isEmpty() || newName.equals(this.fileName))
                    listener.onCancelled(this);
                else {
                    String oldPath = parent + oldName;
                    String newPath = parent + newName;
                    listener.onRenamed(this, oldPath, newPath);
                }
            }
        } catch (Exception ignore) { }
    }

    private void onNegativeClicked(DialogInterface dialog, int id) {
        try {
            if (listener != null)
                listener.onCancelled(this);
        } catch (Exception ignore) { }
    }

    private void onCancelled(DialogInterface dialog) {
        try {
            if (listener != null)
                listener.onCancelled(this);
        } catch (Exception ignore) { }
    }

    /**
     * 변경할 이름
     */
    public String getNewName() {
        try {
            EditText newfile = contentView.findViewById(R.id.edFileRenameNew);
            // Falls back to the current name when the field is missing or reading it fails.
            // onPositiveClicked then treats that name as unchanged and reports a cancel.
            return (newfile == null) ? fileName : newfile.getText().toString().trim();
        }
        catch (Exception ignore) {
        }
        return fileName;
    }
}
