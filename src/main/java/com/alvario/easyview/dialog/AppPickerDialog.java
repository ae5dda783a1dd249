/*
 * Shows a full-screen list of installed apps and reports the one the user taps. The constructor
 * reads the installed applications from the package manager. It drops this app, apps whose label
 * equals their package name, and packages containing either excluded word. It turns each remaining
 * app into an AppInfo, sorts them by label with an in-place quicksort and hands them to an
 * AppListController. A tap goes to the AppPickerListener, and the dialog closes only when the
 * listener returns true. Cancelling calls the listener's onCancelled.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.list.AppAdapter;
import com.alvario.easyview.list.AppInfo;
import com.alvario.easyview.list.AppListController;
import com.alvario.easyview.list.ItemClickListener;
import com.alvario.easyview.main.R;

import java.util.ArrayList;
import java.util.List;

import app.book.nav.FileUtils;

public class AppPickerDialog extends BaseDialog {

    /**
     * Must be assigned before loadInstalledApps is called below, because that method reads this
     * field rather than its Context argument.
     */
    final PackageManager packageManager;
    private static final Style defaultStyle = Style.BLACK_FULL;
    private final AppPickerListener listener;
    private AppListController listView = null;
    private List<ApplicationInfo> installedApps = null;

    @SuppressLint("InflateParams")
    public AppPickerDialog( Context ctx, AppPickerListener listener ) {
        // isTheme is false, so the app theme is left alone; the BLACK_FULL style makes the dialog
        // fill the visible window when it is shown.
        super( ctx, R.layout.dialog_zip_folder, R.id.layoutBannerMain, defaultStyle, false );

        packageManager = ctx.getPackageManager();
        this.listener = listener;
        FileUtils.setTitleText( contentView.findViewById( R.id.txtFolderTitle ), R.string.device_app_add );

        ImageButton closeButton = contentView.findViewById( R.id.btnFolderListClose );
        if ( closeButton != null )
            closeButton.setOnClickListener( v -> onCloseClicked( v ) );

        // Never null: any failure or null result from the package manager becomes an empty list,
        // which leaves the picker empty.
        installedApps = loadInstalledApps( ctx );

        RecyclerView recyclerView = contentView.findViewById( R.id.lvZipFolder );
        AppAdapter adapter = new AppAdapter();
        listView = new AppListController( contentView.getContext(), recyclerView, adapter );
        listView.setHorizontal( false );
        listView.setListener( new ItemClickListener() {
            @Override
            public boolean onItemClick( View view, int pos, AppInfo info ) {
                try {
                    if ( listener != null ) {
                        // self() is the outer dialog, since the anonymous listener has no method
                        // of that name. The tap only counts as handled if the listener accepts it.
                        if ( listener.onAppClicked( (AppPickerDialog) self(), info ) ) {
                            // The dialog is dismissed only on acceptance, so a listener can return
                            // false to keep the picker open for another choice.
                            if ( getDialog() != null ) getDialog().dismiss();
                            return true;
                        }
                    }
                }
                catch ( Exception ignored ) {}
                // Reached when there is no listener, the listener declines, or it throws.
                return false;
            }

            @Override
            public boolean onItemLongClick( View view, int pos, AppInfo info ) {
                // Long presses are never consumed.
                return false;
            }
        } );

        PackageManager packageManager = ctx.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        String myAppPackageName = ctx.getPackageName();

        // Skip this app, apps without a label and the excluded package groups
        for ( ApplicationInfo app : installedApps ) {
            String appName = app.loadLabel(packageManager).toString();
            // A label equal to the package name means the app has no readable label of its own.
            if ( appName.equals(app.packageName) ||
                 app.packageName.equals(myAppPackageName) ||
                 app.packageName.contains("maru") ||
                 app.packageName.contains("geulga") )
                continue;
            apps.add(new AppInfo(appName, app.packageName));
        }

        // Sorts the list before setItems, so the controller receives it already in label order.
        sortApps( apps );
        listView.setItems( apps );

        // The dialog is created only after the content view is filled. show() in the base class
        // does nothing while dialog is null.
        dialog = (getBuilder()).setOnCancelListener( d -> onCancel( d ) ).create();
        dialog.setView( contentView );
    }

    // In-place quicksort of the apps by label
    private void quickSort( List<AppInfo> args, int start, int end,
                            boolean isNumberGrouping, boolean isGroupUp, boolean compareBig ) {
        // start and end are inclusive indexes. An empty list, or a one-element range where start
        // >= end, needs no work.
        if ( args == null || args.size() == 0 ) return;
        try {
            if (start >= end)
                return;

            // This is a Hoare-style partition around the middle element, with i moving right and j
            // moving left until they cross. Example, if compareNames orders A<B<C: for [C,A,B] the
            // pivot is A. i stops at 0 and j at 1, and the swap gives [A,C,B] with i=1, j=0. Only
            // the right range 1..2 is then sorted, and it swaps to [A,B,C].
            int middle = start + (end - start) / 2;
            AppInfo pivot = args.get(middle);

            int i = start, j = end;
            do {
                while (FileUtils.compareNames(args.get(i).getLabel(), pivot.getLabel(), isNumberGrouping, isGroupUp, compareBig) < 0) {
                    i++;
                }

                while (FileUtils.compareNames(args.get(j).getLabel(), pivot.getLabel(), isNumberGrouping, isGroupUp, compareBig) > 0) {
                    j--;
                }

                if (i <= j) {
                    // When i equals j the element already equals the pivot, so the swap is skipped
                    // but both indexes still move past it.
                    if (i != j) {
                        AppInfo temp = args.get(i);
                        args.set(i, args.get(j));
                        args.set(j, temp);
                    }
                    i++;
                    j--;
                }
            } while (i <= j);

            // After the loop, j < i. Start..j holds labels not greater than the pivot and i..end
            // holds labels not smaller, so each side is sorted on its own.
            if (start < j)
                quickSort(args, start, j, isNumberGrouping, isGroupUp, compareBig);

            if (end > i)
                quickSort(args, i, end, isNumberGrouping, isGroupUp, compareBig);
        } catch (Exception ignored) {
        }
    }

    private void onCloseClicked( View v ) {
        try {
            getDialog().dismiss();
        } catch ( Exception ignored ) {}
    }

    private void onCancel( DialogInterface d ) {
        try {
            if ( listener != null ) listener.onCancelled( this );
        }
        catch ( Exception ignored ) {}
    }

    private void sortApps( List<AppInfo> apps ) {
        try {
            // Sorting uses compareNames with the flags true, false, true; an empty list passes end
            // = -1, which the size check in quickSort stops.
            quickSort( apps, 0, apps.size() - 1, true, false, true );
        } catch ( Exception ignored ) {
        }
    }

    public List<ApplicationInfo> loadInstalledApps( Context ctx ) {
        try {
            List<ApplicationInfo> apps = packageManager.getInstalledApplications( PackageManager.GET_META_DATA );
            if ( apps == null ) apps = new ArrayList<>();
            return apps;
        }
        catch ( Exception ignored ) {}
        return new ArrayList<>();
    }

    /**
     * onAppClicked decides whether the dialog closes (true closes it); onCancelled is called when
     * the dialog is cancelled.
     */
    public interface AppPickerListener {
        boolean onAppClicked( AppPickerDialog dlg, AppInfo info );
        void onCancelled( AppPickerDialog dlg );
    }
}
