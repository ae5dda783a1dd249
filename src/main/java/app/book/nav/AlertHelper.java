/*
 * Builds an information dialog with the FileUtils builder, paints its window background dark grey
 * and shows it. Its one button finishes the calling activity when dismiss is true, so in that case
 * the context must be an Activity.
 */
package app.book.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

// Shows an information alert; optionally finishes the activity when confirmed.
public class AlertHelper 
{
	public static void showAlert(Context context, String title, String message, boolean dismiss)
	{
		AlertDialog.Builder builder = FileUtils.createDialogBuilder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// Set up the buttons
		builder.setPositiveButton("\ud655\uc778", (dialog, which) -> {
			if (dismiss) 
				((Activity) context).finish();
		});
		// Any failure while creating or showing the dialog is swallowed, so no dialog appears and
		// the caller is not told.
		try{
			AlertDialog alert = builder.create();
			if (alert.getWindow()!=null) {
				View v = ((alert.getWindow().getDecorView()));
				if(v!=null) v.setBackgroundColor(Color.parseColor("#FF212121"));
			}
			alert.show();
		} 
		catch(Exception e){}
	}
}
