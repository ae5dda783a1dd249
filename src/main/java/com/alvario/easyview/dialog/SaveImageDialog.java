/*
 * Lets the user choose between saving the current page or all pages, and between separate images
 * or a zip, then passes the choice to a SaveListener. The options are static, so each new dialog
 * starts from the last values. The full constructor overwrites them with its arguments, the radio
 * buttons rewrite them on every click, and the Save button reads them back. Both the Cancel button
 * and cancelling the dialog end in SaveListener.onCancel.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.alvario.easyview.ezview.ArchiveKind;
import com.alvario.easyview.ezview.PageRange;
import com.alvario.easyview.ezview.SaveMode;
import com.alvario.easyview.app.R;

public class SaveImageDialog extends BaseDialog
{
    private static final Style theme = Style.DARK;

    private final SaveListener listener;

    private final RadioButton currentRangeButton;
    private final RadioButton allRangeButton;
    private final RadioButton imageTypeButton;
    private final RadioButton zipTypeButton;

    // Last chosen options, shared between dialog instances
    private static PageRange pageRange = PageRange.PAGE_CUR;
    private static ArchiveKind saveType = ArchiveKind.IMAGE;
    /**
     * No control in this dialog changes mode: it only takes the value given to the full
     * constructor and is passed unchanged to onSave.
     */
    private static SaveMode mode = SaveMode.NORMAL;

    public interface SaveListener
    {
        void onSave(SaveImageDialog dialog, PageRange range, ArchiveKind archiveKind, SaveMode mode);

        void onCancel(SaveImageDialog dialog);
    }

    public SaveImageDialog(Context context, SaveListener listener)
    {
        // Reopens with the options left by the previous dialog, or PAGE_CUR, IMAGE and NORMAL if
        // none has been created yet.
        this(context, pageRange, saveType, mode, listener);
    }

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

    private void onSaveClicked(DialogInterface dlgInterface, int which)
    {
        try {
            if (this.listener != null) {
                this.listener.onSave(this, pageRange, saveType, mode);
            }
        }
        catch (Exception ignored) {
        }
    }

    private void onNegativeClicked(DialogInterface dlgInterface, int which)
    {
        try {
            if (this.listener != null) {
                this.listener.onCancel(this);
            }
        }
        catch (Exception ignored) {
        }
    }

    public SaveImageDialog(Context context, PageRange range, ArchiveKind archiveKind,
                           SaveMode convertmode, SaveListener listener)
    {
        super(context, R.layout.dialog_save_image, 0, theme, false);

        // These writes happen at construction, before the dialog is shown, so a later one-argument
        // instance inherits them.
        pageRange = range;
        saveType = archiveKind;
        mode = convertmode;
        this.listener = listener;

        this.currentRangeButton = this.contentView.findViewById(R.id.rgSaveRange_Cur);
        this.allRangeButton = this.contentView.findViewById(R.id.rgSaveRange_All);
        this.imageTypeButton = this.contentView.findViewById(R.id.rgSaveType_Image);
        this.zipTypeButton = this.contentView.findViewById(R.id.rgSaveType_Zip);

        // A range other than PAGE_CUR or PAGE_ALL leaves both buttons unchecked, and pageRange
        // keeps that value until a click.
        this.currentRangeButton.setChecked((pageRange == PageRange.PAGE_CUR));
        this.allRangeButton.setChecked((pageRange == PageRange.PAGE_ALL));

        // Clicks update the static fields at once, so a choice carries over to the next dialog
        // even when this one is then cancelled.
        this.currentRangeButton.setOnClickListener(v -> {
            pageRange = PageRange.PAGE_CUR;
        });
        this.allRangeButton.setOnClickListener(v -> {
            pageRange = PageRange.PAGE_ALL;
        });

        this.imageTypeButton.setChecked((saveType == ArchiveKind.IMAGE));
        this.zipTypeButton.setChecked((saveType == ArchiveKind.ZIP));

        this.imageTypeButton.setOnClickListener(v -> {
            saveType = ArchiveKind.IMAGE;
        });
        this.zipTypeButton.setOnClickListener(v -> {
            saveType = ArchiveKind.ZIP;
        });

        this.dialog = this.getBuilder()
                .setPositiveButton(R.string.save, this::onSaveClicked)
                .setNegativeButton(android.R.string.cancel, this::onNegativeClicked)
                .setOnCancelListener(this::onDialogCancel)
                .create();

        this.dialog.setView(this.contentView);
    }
}
