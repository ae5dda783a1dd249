/*
 * Checks a list of runtime permissions, asks the system for the ones not yet granted under request
 * code 119, and remembers that denied set. When the activity forwards the answer to
 * onPermissionsResult, a refused storage permission from that set opens an alert that finishes the
 * activity. allGranted is false only while a storage permission is in the remembered set.
 */
package app.book.nav;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

// Requests runtime permissions and alerts when storage access is denied.
public class PermissionHelper 
{
	private final List<String> deniedPermissions = new ArrayList<String>();
	private boolean contains(String str){
		for(int i=0; i<deniedPermissions.size(); i++)
			if (deniedPermissions.get(i).equals(str)) return true;
		return false;
	}
	private String errorTitle = "Error";
	private String errorMessage = "Insufficient privileges.";
	/**
	 * The title and message replace the defaults only when the resource lookup returns non-empty
	 * text.
	 */
	public PermissionHelper(Activity act, int titleId, int messageId){
		this(act);
		String title = FileUtils.getResourceString(act, titleId);
		String msg = FileUtils.getResourceString(act, messageId);
		if (title!=null && !title.isEmpty()) this.errorTitle = title;
		if (msg!=null && !msg.isEmpty()) this.errorMessage = msg;
	}
	public PermissionHelper(Activity act)
	{}
	public int requestPermissions(Activity act, List<String> permissions) 
	{
		deniedPermissions.clear();
		// Before API 23 permissions are granted at install time, so nothing is requested and the
		// denied list stays empty.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			return 0;
		for(int i=0; i<permissions.size(); i++)
			if (act.checkSelfPermission(permissions.get(i))!= PackageManager.PERMISSION_GRANTED)
				deniedPermissions.add(permissions.get(i));// Permission is not granted
		if (deniedPermissions.size()<=0) 
			return deniedPermissions.size();
		String[] permit = new String[deniedPermissions.size()];
		for(int i=0; i<deniedPermissions.size(); i++)
			permit[i] = deniedPermissions.get(i);
		// The denied list is not updated when the user answers, so allGranted reflects the state
		// at request time.
		act.requestPermissions(permit, 119);
		return deniedPermissions.size();
	}
	public boolean allGranted(){
		if (deniedPermissions.size()==0)
			return true;
		for(int i=0; i<deniedPermissions.size(); i++) {
			String p = deniedPermissions.get(i);
			if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || p.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
				return false;
		}
		
		return true;
	}
	public int request(Activity act, List<String> permissions) { return requestPermissions(act, permissions); }
	public boolean isGranted() { return allGranted(); }
	public void onResult(Activity act, int requestCode, String[] permissions, int[] grantResults) { onPermissionsResult(act, requestCode, permissions, grantResults); }
	public void onPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) 
	{
		if (requestCode != 119) return;
		String p;
		int r;
		for(int i=0; i<permissions.length; i++)
		{
			p = permissions[i];
			r = grantResults[i];
			// Only permissions that this helper asked for are considered; others in the result are
			// skipped.
			if (!contains(p)) continue;
			if (r==PackageManager.PERMISSION_GRANTED) continue;
			if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || p.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
					AlertHelper.showAlert(act, errorTitle, errorMessage, true);
		}
	}
}
