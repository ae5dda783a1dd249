package app.book.nav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

// Single shared progress dialog, optionally shown after a delay.
public class LoadingDialog extends ProgressDialog 
{
	private static LoadingDialog current = null;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	public static  boolean visible = false;
	private Runnable showRunnable = null;

	public LoadingDialog(Context context) {
		super(context);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, long delay)
	{
		// An existing dialog is returned as is, so the new message and delay are ignored.
		if(current != null) return current;
		if (current!=null) 
		{
			try
			{ 
				visible = false;
				current.close();
			}catch(Exception e){}
		}
		try{
			current = new LoadingDialog(context);
			// Set before the delayed show, so dismiss() leaves the dialog open while a show is
			// pending.
			visible = true;
			current.setMessage(message);
			if (delay > 0) 
			{
				current.showRunnable = () -> 
				{
					try{
						// A close() before the delay ends leaves current null, so nothing is
						// shown.
						if(current == null) return;
						visible = true;
						current.show();
					}catch(Exception e){}
				};
				// Re-show while still marked visible.
				current.setOnDismissListener((DialogInterface dialog) -> 
				{
					try{
						if(current == null) return;
						if (visible) current.show();
					}catch(Exception e){}
				});
				handler.postDelayed(current.showRunnable, delay);
			}
			else current.show();
		} catch(Exception e){ }
		return current;	
	}
	public void close()
	{
		try{
			visible = false;
			if(current != null) current.cancel();
		}catch(Exception e){}
		// Cleared even if cancel throws, so the next show creates a new dialog.
		current = null;
	}
	@Override
	public void dismiss() 
	{
		if (this.showRunnable != null) {
			try{
				handler.removeCallbacks(this.showRunnable);
			}catch(Exception e){}
			this.showRunnable = null;
			// A show still pending never comes, so the next show() makes a new dialog.
			if (current == this && !isShowing()) current = null;
		}
		// Only close() clears visible. While visible is true, a shown dialog stays open.
		try{ if (!visible) super.dismiss(); }catch(Exception e){}
	}
}
