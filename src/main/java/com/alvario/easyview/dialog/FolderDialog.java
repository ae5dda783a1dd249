/*
 * Shows a list of folder names in a dialog and reports the user's pick or cancellation to a
 * FolderListener. The constructor sets the title, wires the close button if the layout has one,
 * hands the names to a FolderListController over a RecyclerView, then builds the dialog from the
 * base builder. A row tap reaches onItemClicked, and the listener's boolean answer decides whether
 * the dialog closes.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.list.FolderAdapter;
import com.alvario.easyview.list.FolderListController;
import com.alvario.easyview.app.R;

import java.util.List;

import app.book.nav.FileUtils;

public class FolderDialog extends BaseDialog
{
    private static final Style theme = Style.BLACK_FULL;

    private FolderListController folderList = null;
    private final FolderListener listener;

    public interface FolderListener
    {
        boolean onItemSelected(FolderDialog dialog, String item);

        void onCancel(FolderDialog dialog);
    }

    @SuppressLint("InflateParams")
    public FolderDialog(Context context, int titleResId, List<String> folders,
                        FolderListener listener)
    {
        super(context, R.layout.dialog_zip_folder, R.id.layoutBannerMain, theme,
                false);

        this.listener = listener;

        View view = this.contentView.findViewById(R.id.txtFolderTitle);
        FileUtils.setTitleText(view, titleResId);

        ImageButton button = this.contentView.findViewById(R.id.btnFolderListClose);
        // The close button is wired only when the layout provides it, so layouts without one still
        // work.
        if (button != null) {
            button.setOnClickListener(this::onCloseClicked);
        }

        RecyclerView recyclerView = this.contentView.findViewById(R.id.lvZipFolder);

        FolderAdapter adapter = new FolderAdapter();

        this.folderList = new FolderListController(this.contentView.getContext(),
                recyclerView, adapter);

        this.folderList.setHorizontal(false);
        this.folderList.setListener(this::onItemClicked);
        this.folderList.setItems(folders);

        this.dialog = this.getBuilder()
                .setOnCancelListener(this::onDialogCancel)
                .create();

        this.dialog.setView(this.contentView);
    }

    private void onCloseClicked(View view)
    {
        try {
            // Dismissing does not fire the cancel listener, so closing with this button does not
            // call FolderListener.onCancel.
            this.getDialog().dismiss();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when a listener exists and accepts the item, and in that case the dialog
     * is dismissed. A false answer, a null listener or any exception leaves the dialog open and
     * returns false.
     */
    private boolean onItemClicked(View view, int position, String item)
    {
        try {
            if (this.listener != null
                    && this.listener.onItemSelected(this, item)) {
                if (this.getDialog() != null) {
                    this.getDialog().dismiss();
                }
                return true;
            }
        }
        catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Runs only when the dialog is cancelled, not when it is dismissed from code.
     */
    private void onDialogCancel(DialogInterface dlgInterface)
    {
        try {
            if (this.listener != null) {
                this.listener.onCancel(this);
            }
        }
        catch (Exception ignored) {
        }
    }
}
