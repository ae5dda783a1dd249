/*
 * Shows a form for creating or editing one server profile and returns the result through
 * DeviceDialogListener. The constructor fills the fields from the given profile, or from a new one
 * with a protocol default port, then shows or hides field groups by protocol type. On OK,
 * readDeviceFromForm builds a fresh ServerProfile from the views and passes it to onSave. The
 * dialog closes only when the form is valid and onSave returns true. The cancel button and a
 * cancel of the dialog both report onCancel, while the close button only dismisses.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvario.easyview.res.R;

import app.book.nav.FileUtils;
import app.book.nav.ServerProfile;

/**
 * contentView, dialog and getBuilder are inherited from BaseDialog; the super call inflates
 * dialog_host_add into contentView before any of the lookups below.
 */
public class DeviceEditDialog extends BaseDialog {
    /**
     * A null device means add mode; otherwise the given profile is shown for editing. deviceType
     * alone decides which sections appear and how the form is validated.
     */
    @SuppressLint("InflateParams")
    public DeviceEditDialog(Context context, ServerProfile device, ServerProfile.ProtocolType deviceType, int serverIdx, DeviceDialogListener dialogListener) {
        super(context, R.layout.dialog_host_add, 0, THEME, false);
        this.listener = dialogListener;
        this.device = device;
        this.deviceType = deviceType;

        // A throwaway profile with only the type set supplies the protocol name for the title, so
        // this works even while device is still null.
        ServerProfile tmp = new ServerProfile();
        tmp.setType(deviceType);
        String title = tmp.getTypeName() + " " + FileUtils.getString(context, R.string.add);
        String serverSeq = "";

        // New profiles start from ServerProfile defaults; only SFTP, SMB/SMB2 and WebDAV override
        // the port, so FTP and OneDrive keep whatever port the default profile has.
        if (this.device == null) {
            this.device = new ServerProfile();
            this.device.setType(this.deviceType);

            // default port for the protocol
            if (deviceType == ServerProfile.ProtocolType.SFTP)
                this.device.setPort(22);
            else if (deviceType == ServerProfile.ProtocolType.SMB || deviceType == ServerProfile.ProtocolType.SMB2)
                this.device.setPort(0);
            else if (deviceType == ServerProfile.ProtocolType.WEBDAV)
                this.device.setPort(80);
        }
        else {
            // Edit-mode title is the type name, the edit string, then ": " and the profile name.
            title = tmp.getTypeName() + " " + FileUtils.getString(context, R.string.edit);
            title += ": " + this.device.getName();
            // serverSeq is written into txtDeviceSeq, where readDeviceFromForm reads it back, so
            // an edited profile keeps its seq while add mode (empty text) gets a new one.
            serverSeq = this.device.getSeq();
        }

        FileUtils.hideView(contentView.findViewById(R.id.txtDeviceTitle));
        FileUtils.setText(contentView.findViewById(R.id.txtDeviceTitle), title);
        FileUtils.setText(contentView.findViewById(R.id.txtDeviceSeq), serverSeq);
        FileUtils.setText(contentView.findViewById(R.id.edDeviceName), this.device.getName());
        FileUtils.setText(contentView.findViewById(R.id.edDeviceHost), this.device.getHost());
        // The port is shown as text; on OK it comes back through setPortText.
        FileUtils.setText(contentView.findViewById(R.id.edDevicePort), "" + this.device.getPort());
        FileUtils.setText(contentView.findViewById(R.id.edDeviceUserID), this.device.getUserId());
        FileUtils.setText(contentView.findViewById(R.id.edDeviceUserPW), this.device.getPassword());
        FileUtils.setText(contentView.findViewById(R.id.edDeviceInitPath), this.device.getInitPath());

        ((Spinner) contentView.findViewById(R.id.spinDeviceEncode)).setSelection(this.device.getEncodingCode());
        ((CheckBox) contentView.findViewById(R.id.chkDevicePassive)).setChecked(this.device.isPassive());
        ((CheckBox) contentView.findViewById(R.id.chkDeviceAnonymous)).setChecked(this.device.isAnonymous());

        // Each protocol branch toggles the same six groups. Hidden fields are still read on OK, so
        // they keep the values loaded above.
        if (deviceType == ServerProfile.ProtocolType.FTP ||
                deviceType == ServerProfile.ProtocolType.SFTP) {
            FileUtils.showView(contentView.findViewById(R.id.layout_Host));
            FileUtils.showView(contentView.findViewById(R.id.layout_HostHelp));
            FileUtils.showView(contentView.findViewById(R.id.layout_UserPass));
            FileUtils.showView(contentView.findViewById(R.id.chkDeviceAnonymous));
            FileUtils.showView(contentView.findViewById(R.id.layout_InitPath));
            FileUtils.showView(contentView.findViewById(R.id.layout_HostOption));
            FileUtils.setTextResource(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            FileUtils.setTextResource(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

            // Passive mode and the encoding spinner apply only to FTP; for SFTP the checkbox is
            // hidden and the spinner disabled, but both are still read back with their loaded
            // values.
            if (deviceType == ServerProfile.ProtocolType.FTP) {
                FileUtils.showView(contentView.findViewById(R.id.chkDevicePassive));
                FileUtils.setViewEnabled(contentView.findViewById(R.id.spinDeviceEncode), true);
            } else {
                FileUtils.hideView(contentView.findViewById(R.id.chkDevicePassive));
                FileUtils.setViewEnabled(contentView.findViewById(R.id.spinDeviceEncode), false);
            }
        } else if (deviceType == ServerProfile.ProtocolType.SMB ||
                deviceType == ServerProfile.ProtocolType.SMB2) {
            FileUtils.showView(contentView.findViewById(R.id.layout_Host));
            FileUtils.showView(contentView.findViewById(R.id.layout_HostHelp));
            FileUtils.showView(contentView.findViewById(R.id.layout_UserPass));
            FileUtils.hideView(contentView.findViewById(R.id.chkDeviceAnonymous));
            FileUtils.showView(contentView.findViewById(R.id.layout_InitPath));
            FileUtils.hideView(contentView.findViewById(R.id.layout_HostOption));
            FileUtils.setTextResource(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help_smb);
            FileUtils.setTextResource(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_share_path);
        } else if (deviceType == ServerProfile.ProtocolType.WEBDAV) {
            FileUtils.showView(contentView.findViewById(R.id.layout_Host));
            FileUtils.showView(contentView.findViewById(R.id.layout_HostHelp));
            FileUtils.showView(contentView.findViewById(R.id.layout_UserPass));
            FileUtils.hideView(contentView.findViewById(R.id.chkDeviceAnonymous));
            FileUtils.showView(contentView.findViewById(R.id.layout_InitPath));
            FileUtils.hideView(contentView.findViewById(R.id.layout_HostOption));
            FileUtils.setTextResource(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            FileUtils.setTextResource(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);
        } else if (deviceType == ServerProfile.ProtocolType.ONEDRIVE) {
            // OneDrive hides host, credentials, path and options; user and password checks are
            // also skipped for it in readDeviceFromForm.
            FileUtils.hideView(contentView.findViewById(R.id.layout_Host));
            FileUtils.hideView(contentView.findViewById(R.id.layout_HostHelp));
            FileUtils.hideView(contentView.findViewById(R.id.layout_UserPass));
            FileUtils.hideView(contentView.findViewById(R.id.chkDeviceAnonymous));
            FileUtils.hideView(contentView.findViewById(R.id.layout_InitPath));
            FileUtils.hideView(contentView.findViewById(R.id.layout_HostOption));
            FileUtils.setTextResource(contentView.findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            FileUtils.setTextResource(contentView.findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);
            // The host is forced to "onedrive" and written into the hidden field, so the non-empty
            // host check in readDeviceFromForm passes even though the user never sees that field.
            this.device.setHost("onedrive");
            FileUtils.setText(contentView.findViewById(R.id.edDeviceHost), this.device.getHost());
        }

        // Both buttons are optional in the layout; a missing one just gets no listener.
        Button btnOk = (Button) contentView.findViewById(R.id.btnDeviceAdd_Cancel);
        if (btnOk != null)
            btnOk.setOnClickListener(view -> onCancelClicked(view));

        btnOk = (Button) contentView.findViewById(R.id.btnDeviceAdd_Ok);
        if (btnOk != null)
            btnOk.setOnClickListener(view -> onOkClicked(view));

        // The cancel listener runs when the dialog is cancelled, for example by the back key, but
        // not on a plain dismiss.
        AlertDialog.Builder b = getBuilder()
                .setTitle(title)
                .setOnCancelListener(di -> onDialogCancelled(di));

        dialog = b.create();
        dialog.setView(contentView);

        // The close button calls dismiss directly, which on Android does not fire the
        // OnCancelListener, so listener.onCancel is not called on this path.
        ImageButton btnClose = (ImageButton) contentView.findViewById(R.id.btnFolderListClose);
        if (btnClose != null)
            btnClose.setOnClickListener(view -> closeDialog(view));
    }

    /**
     * onSave returns true to accept the profile and close the dialog; false keeps it open with the
     * user's input intact.
     */
    public interface DeviceDialogListener {
        boolean onSave(DeviceEditDialog dialog, ServerProfile device);
        void onCancel(DeviceEditDialog dialog);
    }

    /**
     * Static so it can be passed in the super constructor call, where instance fields are not yet
     * usable.
     */
    private static final Style THEME = Style.DARK;


    private void closeDialog(View view) {
        // Any exception from dismiss is ignored.
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new profile from the form. Returns null if a view is missing, name or host is
     * empty, the name contains '/' or starts with '#', or user or password is empty while not
     * anonymous and not OneDrive; any exception also yields null. Only the invalid-character
     * cases show a toast.
     */
    private ServerProfile readDeviceFromForm() {
        try {
            // A new object is built on each call, so profile fields that are not on the form get
            // ServerProfile defaults rather than the values of the profile being edited.
            ServerProfile device = new ServerProfile();
            device.setType(deviceType);

            TextView tv = (TextView) contentView.findViewById(R.id.txtDeviceSeq);
            if (tv == null)
                return null;

            device.setSeq(tv.getText().toString());
            // Seq "" (add mode) or "0" gets a fresh seq from createSeq; any other value keeps the
            // edited profile's identity.
            if (device.getSeq().isEmpty() || device.getSeq().equals("0"))
                device.setSeq(ServerProfile.createSeq());

            EditText et = (EditText) contentView.findViewById(R.id.edDeviceName);
            if (et == null)
                return null;
            if (et.getText().toString().isEmpty())
                return null;
            device.setName(et.getText().toString());

            String name = et.getText().toString();
            // Example: "music/old" or "#main" is rejected with a toast. The name was already set
            // on the profile, but that object is dropped when null is returned.
            if (name.startsWith("/") || name.startsWith("#") || name.contains("/")) {
                FileUtils.showToast(contentView.getContext(), R.string.msg_invalid_char);
                return null;
            }
            // The second check runs on the normalized name, catching input that normalizes to
            // exactly "/" or "#".
            name = FileUtils.normalizeName(name);
            if (!name.isEmpty() && (name.equals("/") || name.equals("#"))) {
                FileUtils.showToast(contentView.getContext(), R.string.msg_invalid_char);
                return null;
            }

            et = (EditText) contentView.findViewById(R.id.edDevicePort);
            if (et == null)
                return null;
            device.setPortText(et.getText().toString());

            et = (EditText) contentView.findViewById(R.id.edDeviceInitPath);
            if (et == null)
                return null;
            device.setInitPath(et.getText().toString());

            // Anonymous is read before the user id and password because both checks below depend
            // on it.
            CheckBox chk = (CheckBox) contentView.findViewById(R.id.chkDeviceAnonymous);
            if (chk == null)
                return null;
            device.setAnonymous(chk.isChecked());

            // user and password are required unless anonymous or OneDrive
            et = (EditText) contentView.findViewById(R.id.edDeviceUserID);
            if (et == null)
                return null;
            // Example: an FTP profile with anonymous unchecked and an empty user id yields null
            // with no toast, so the dialog just stays open.
            if (deviceType != ServerProfile.ProtocolType.ONEDRIVE && !device.isAnonymous() && et.getText().toString().isEmpty())
                return null;
            device.setUserId(et.getText().toString());

            et = (EditText) contentView.findViewById(R.id.edDeviceUserPW);
            if (et == null)
                return null;
            if (deviceType != ServerProfile.ProtocolType.ONEDRIVE && !device.isAnonymous() && et.getText().toString().isEmpty())
                return null;
            device.setPassword(et.getText().toString());

            Spinner spin = (Spinner) contentView.findViewById(R.id.spinDeviceEncode);
            if (spin == null)
                return null;
            // The spinner position is stored as the encoding, the reverse of the constructor's
            // setSelection(getEncodingCode()).
            device.setEncoding(spin.getSelectedItemPosition());

            chk = (CheckBox) contentView.findViewById(R.id.chkDevicePassive);
            if (chk == null)
                return null;
            device.setPassive(chk.isChecked());

            et = (EditText) contentView.findViewById(R.id.edDeviceHost);
            if (et == null)
                return null;
            // Host is checked last; for OneDrive it holds "onedrive" from the constructor.
            if (et.getText().toString().isEmpty())
                return null;

            device.setHost(et.getText().toString());
            // The storage clients connect to getUrl(), so the address is stored there as well.
            device.setUrl(et.getText().toString());
            return device;
        } catch (Exception e) {
        }
        // Reached only when an exception was thrown above.
        return null;
    }

    /**
     * Reports the cancel first, then dismisses even if the listener threw.
     */
    private void onCancelClicked(View view) {
        try {
            if (listener != null)
                listener.onCancel(this);
        } catch (Exception e) {
        }

        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * With no listener the form is neither read nor validated and the dialog just closes. An
     * invalid form or onSave returning false returns early and keeps it open. An exception falls
     * through to dismiss.
     */
    private void onOkClicked(View view) {
        try {
            if (listener != null) {
                // Overwrites the field, so after an invalid attempt device is null until the next
                // valid OK.
                device = readDeviceFromForm();
                if (device == null)
                    return;

                if (!listener.onSave(this, device))
                    return;
            }
        } catch (Exception e) {
        }

        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Only notifies the listener; no dismiss call is made here.
     */
    private void onDialogCancelled(DialogInterface dialogInterface) {
        try {
            if (listener != null)
                listener.onCancel(this);
        } catch (Exception e) {
        }
    }

    /**
     * Set once in the constructor and may be null; every use checks for null first.
     */
    private final DeviceDialogListener listener;

    /**
     * Replaced in the constructor by the passed or a new profile, and again on each OK press.
     */
    private ServerProfile device = new ServerProfile();
    /**
     * Replaced by the constructor argument; it drives the layout, the validation and the type of
     * each profile built from the form.
     */
    private ServerProfile.ProtocolType deviceType = ServerProfile.ProtocolType.FTP;
}
