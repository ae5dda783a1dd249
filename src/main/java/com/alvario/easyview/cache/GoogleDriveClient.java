/*
 * Connects a remote browser to Google Drive and runs listing, download, upload, rename or move,
 * and delete against it. notifyConnected checks the accounts permission, marks the client busy and
 * calls configureSignIn, which either reuses a matching signed-in account or builds a new sign-in
 * client for onStart to launch. The sign-in result reaches handleSignInIntent through
 * onSignInActivityResult or onActivityResult; that method builds a Drive service and stores it in
 * driveApi. The file operations share driveApi, status, signInClient and credential with the
 * sign-in code, plus inherited fields such as itemWait, and methods that check driveApi give up
 * with false or null while it is unset.
 */
package com.alvario.easyview.cache;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alvario.easyview.cache.drive.DriveService;
import com.alvario.easyview.support.ExtensionResolver;
import com.alvario.easyview.support.PathResolver;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.app.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.local.LocalDriveTransport;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.LibraryEntry;
import app.book.nav.ServerProfile;
import app.book.nav.StatusHolder;

public class GoogleDriveClient extends RemoteBrowser {

	/**
	 * Sets the protocol and derives the cache name from the suffix, so the cache is named
	 * "easyview.ftp.cache.GDrive".
	 */
	public GoogleDriveClient() {
		locationType = ServerProfile.ProtocolType.GDRIVE;
		baseSuffix = "GDrive";
		cacheName = "easyview.ftp.cache." + baseSuffix;
		getLocation().setProtocol(locationType);
	}

	/**
	 * Created by configureSignIn and launched by onStart; isSupported(Context) signs it out and
	 * sets it to null, after which onStart does nothing.
	 */
	private GoogleSignInClient signInClient;
	/**
	 * Assigned only after a Drive service is built in handleSignInIntent or connectWithAccount.
	 */
	private DriveService driveApi;
	// 1 once Drive is usable, -99 after a failed sign-in, 0 while signing in.
	private int status = 0;
	/**
	 * Created lazily in handleSignInIntent with the full drive scope; connectWithAccount uses it
	 * without a null check and relies on that earlier creation.
	 */
	private GoogleAccountCredential credential;

	/**
	 * Two paths lead to a connection: if the intent's extras carry "authAccount", that name is
	 * selected and Drive is built at once; otherwise the account is read from the intent again
	 * asynchronously and handed to connectWithAccount. Every exception is swallowed, so a throw
	 * here leaves status unchanged and sends no connect status.
	 */
	private void handleSignInIntent(Context context, Intent data) {
		try {

			if (data == null)
				return;
			try {
				if (credential == null) {
					credential = GoogleAccountCredential
							 .usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive"));
				}

				GoogleSignInAccount account = null;
				String currentaccount = getLocation().getAccount();

				// A task that did not succeed, or has no result, leaves account null and ends in
				// the connect error below.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				if (task.isSuccessful() && task.getResult() != null)
					account = task.getResult();

				if (account != null) {
					String accountName = null;

					if (account.getAccount() != null) {
						accountName = account.getAccount().name;
					}

					String email = account.getEmail();
					// An email without "@" skips updating the location and registering the device,
					// but the connection still goes ahead below.
					if (email != null && !email.isEmpty() && email.contains("@")) {

						getLocation().setProtocol(ServerProfile.ProtocolType.GDRIVE);
						getLocation().setAccount(email);
						ServerProfile device = new ServerProfile();
						device.setProtocol(ServerProfile.ProtocolType.GDRIVE);
						device.setAccount(email);
						ViewerHelper.addDevice(device);

						FileUtils.postMessage(handler, 5009);
					}

					if (data.getExtras() != null) {
						String authAccount = data.getExtras().getString("authAccount");
						if (authAccount != null) {
							credential.setSelectedAccountName(authAccount);
							try {
								Drive service = new Drive.Builder(driveTransport(),
										new GsonFactory(), credential)
										.setApplicationName(FileUtils.getString(context,
												R.string.app_name_eng))
										.build();

								// status is set before driveApi, and reportError with 0 comes
								// before CONNECT_OK, so listeners that react to the status see a
								// connected client.
								status = 1;
								driveApi = new DriveService(service);

								RemoteBrowser.reportError(GoogleDriveClient.this, 0);
								sendStatus(Operation.CONNECT_OK);
							} catch (Exception e) {
								status = -99;
								sendStatus(Operation.CONNECT_ERROR);
							}
							// Returns whether or not the build succeeded, so the asynchronous path
							// below never runs as well.
							return;
						}
					}

					// account is reassigned above and so cannot be captured by the lambda; this
					// effectively final copy can.
					GoogleSignInAccount signedAccount = account;
					// The listeners run later, after this method has returned; onSignInFailed
					// handles the failure branch.
					GoogleSignIn.getSignedInAccountFromIntent(data)
							.addOnSuccessListener(googleAccount ->
									connectWithAccount(signedAccount, context, googleAccount))
							.addOnFailureListener(e -> onSignInFailed(e));

				} else {
					status = -99;
					sendStatus(Operation.CONNECT_ERROR);
				}

			} catch (Exception e) {
			}

		} catch (Exception e) {
		}
	}

	// Google's servers, or the local stand-in serving the folder named by easyview.gdrive.dir.
	private static HttpTransport driveTransport() {
		// The property is read on every build, so a change takes effect on the next connection.
		String dir = System.getProperty("easyview.gdrive.dir");
		return dir == null ? new NetHttpTransport() : new LocalDriveTransport(new File(dir));
	}

	public static boolean isSupported() { return isKitKatOrLater(); }

	/**
	 * True from API level 19 upward.
	 */
	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * The account from the success listener is preferred; when it is null or has no email, the
	 * account from the first intent read is used. Example: a listener account with an empty email
	 * falls back to account.
	 */
	private void connectWithAccount(GoogleSignInAccount account, Context context,
									GoogleSignInAccount googleAccount) {
		GoogleSignInAccount googleAcc = googleAccount;
		if (googleAcc == null || googleAcc.getEmail() == null || googleAcc.getEmail().isEmpty())
			googleAcc = account;

		// This requires credential to be non-null; it is always set in handleSignInIntent before
		// this method can be reached.
		credential.setSelectedAccount(googleAcc.getAccount());
		try {
			Drive service = new Drive.Builder(driveTransport(),
					new GsonFactory(), credential)
					.setApplicationName(FileUtils.getString(context, R.string.app_name))
					.build();

			status = 1;
			driveApi = new DriveService(service);

			RemoteBrowser.reportError(GoogleDriveClient.this, 0);
			sendStatus(Operation.CONNECT_OK);
		} catch (Exception e) {
			status = -99;
			sendStatus(Operation.CONNECT_ERROR);
		}

	}

	private void onSignInFailed(Exception e) {
		status = -99;
		sendStatus(Operation.CONNECT_ERROR);
	}

	/**
	 * Callback of the launcher registered in onStart; it clears the busy flag before handing the
	 * intent on, so a second sign-in can start even if handling fails.
	 */
	private void onSignInActivityResult(Activity activity, ActivityResult result) {
		Intent data;
		int resultCode;
		try {

			resultCode = result.getResultCode();
			data = result.getData();
			// A null result clears the busy flag and reports a connect error.
			if (data == null) {
				clearBusy();
				status = -99;
				sendStatus(Operation.CONNECT_ERROR);
				return;
			}

			clearBusy();
			// Anything but RESULT_OK, for example a cancelled sign-in, reports a connect error.
			if (resultCode == Activity.RESULT_OK && data != null)
				handleSignInIntent(activity, data);
			else {
				status = -99;
				sendStatus(Operation.CONNECT_ERROR);
			}

		} catch(Exception ex) {
		}

	}

	/**
	 * Returns true only when an existing client's last signed-in email equals accountName; that
	 * case reports a connection without a new sign-in. Otherwise it resets status to 0, signs out
	 * any old client, creates a new client, and asks the handler with message 30000 to start the
	 * sign-in; false then means a sign-in is pending. Exceptions are swallowed and also yield
	 * false.
	 */
	private boolean configureSignIn(Context context, Handler handler, String accountName) {
		try {

			status = 0;
			GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestScopes(new Scope("https://www.googleapis.com/auth/drive"),
							new Scope("https://www.googleapis.com/auth/drive.file"))
					.requestEmail();

			// Without an account name the sign-in screen lets the user pick an account.
			if (accountName != null && !accountName.isEmpty())
				builder.setAccountName(accountName);

			GoogleSignInOptions signInOptions = builder.build();

			// On the first call there is no client yet, so the last-account check is skipped and a
			// fresh sign-in is always set up.
			if (signInClient != null) {
				GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);

				if (lastSignedInAccount != null) {
				    String email = "";
                    if (lastSignedInAccount.getEmail() != null)
                        email = lastSignedInAccount.getEmail();
					// Both the stored email and accountName must be non-empty and equal; a
					// different account forces a sign-out and a rebuilt option set.
					if (!email.isEmpty() && (accountName != null && !accountName.isEmpty() ) && email.equals(accountName)) {
						RemoteBrowser.reportError(GoogleDriveClient.this, 0);
						sendStatus(Operation.CONNECT_OK);
						return true;
					}
					else {
						// Used as the sign-out step: it signs out the old client and sets
						// signInClient to null.
						isSupported(context);
						signInClient = null;

						builder.requestEmail();
						builder.setAccountName(accountName);

						signInOptions = builder.build();
					}
				}
				else {
					isSupported(context);
					signInClient = null;
				}
			}

			FileUtils.postMessage(handler, 5002);
			signInClient = GoogleSignIn.getClient(context, signInOptions);
			if (handler != null) {
				try {
					handler.sendEmptyMessage(30000);
				} catch (Exception ex) {
					// If sending the message throws, the sign-in is launched directly, which needs
					// context to be an Activity.
					onStart((Activity) context);
				}
			}

		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Downloads the Drive file fileId into destinationFile. An existing destination is kept when
	 * overwrite is set or the overwrite setting is 0. When storageFile is given, its path must
	 * appear in its parent folder's listing. The stream is copied in 64 KiB reads and stops early
	 * on the online flag or a pending cancel. StatusHolder receives 0 on success and a negative
	 * code on each failure.
	 */
	private boolean copyFromDrive(Context context, Handler handler,
								  String fileId, String storageFile, String destinationFile,
								  long fileSize, boolean overwrite) {

		itemWait = 0;
		waitItem();
		InputStream in = null;
		OutputStream out = null;

		if (driveApi == null)
			return false;

		// on failure the destination is deleted, unless an existing copy was kept or the download finished
		boolean copyValid = false;
		boolean completed = false;
		try {

			StatusHolder.setStatus(-1010);
			RemoteBrowser.setOnline(false);
			setCurrentPath(FileUtils.baseName(destinationFile));
			long lastTransfer = 0;
			setLastLoadTime(0);
			setLastRequestTime(1);

			// The name is discarded; the request serves as an existence check, because an unknown
			// or inaccessible id makes execute throw and the catch returns -1007 before anything
			// is written.
			driveApi.getDrive().files().get(fileId).execute().getName();
			try {
			    File dest = new File(destinationFile);
                if (dest.exists() && (overwrite || ViewerHelper.getFileOverwrite() == 0))
                    copyValid = true;
            }
			catch (Exception ex){
			}

			if (copyValid)
			{
				StatusHolder.setStatus(0);
				return true;
			}

			if (storageFile != null && !storageFile.isEmpty()) {
				String storagePath = PathResolver.normalizePath(context, storageFile);
				String rootPath = FileUtils.parentPath(PathResolver.normalizePath(context, storagePath));
				// A path without a parent is checked against the listing of the root id.
				if (rootPath == null || rootPath.isEmpty())
					rootPath = getRootId();

				// A listing missing from the cache is fetched once and then read again; if it is
				// still missing, the copy fails with -1005.
				List<String> browsedList = getList(context, rootPath);
				if (browsedList == null) {
					fetchList(context, handler, rootPath);
					browsedList = getList(context, rootPath);
				}

				if (browsedList == null) {
					StatusHolder.setStatus(-1005);
					return false;
				}
				if (indexOfItem(context, browsedList, storagePath) < 0) {
					StatusHolder.setStatus(-3);
					return false;
				}
			}

			out = com.alvario.easyview.support.DocumentFiles.openOutputStream2(context, destinationFile);
			if (out == null) {
				StatusHolder.setStatus(-1010);
				return false;
			}
			FileUtils.postMessage(handler, 5041);
			in = driveApi.getDrive().files().get(fileId).executeMediaAsInputStream();

			byte[] buf = new byte[65536];
			int len = 0;
			int waitCount = 0;

			while (true) {

				// setOnline(false) is called at the start, so the flag turning true during the
				// copy ends it with -1011, and the finally block deletes the partial file.
				if (RemoteBrowser.isOnline()) {
					StatusHolder.setStatus(-1011);
					return false;
				}

				if (RemoteBrowser.isPending(context, this)) {
					StatusHolder.setStatus(-1);
					return false;
				}

				len = in.read(buf, 0, 65536);
				if (len < 0) {
					break;
				} else if (len == 0) {
					// The counter is not reset by a successful read, so it limits the total number
					// of empty reads over the whole copy to 100000.
					waitCount += 1;
					if (waitCount > 100000)
						break;
				} else {
					out.write(buf, 0, len);
				}

				setLastLoadTime(getLastLoadTime() + len);
				// A progress message goes out each time at least 32768 more bytes have arrived;
				// with full 65536-byte reads that is one message per read.
				if (getLastLoadTime() - lastTransfer >= 32768) {
					lastTransfer = getLastLoadTime();
					FileUtils.postMessage(handler, 5043);
				}

			}

			in.close();
			out.close();
			// Set only after both streams close cleanly; a close that throws leaves it false, so
			// the finally block deletes the file.
			completed = true;

			StatusHolder.setStatus(0);
			return true;

		} catch (Exception e) {
			StatusHolder.setStatus(-1007);
			return false;
		} finally {
			// A kept existing copy is never deleted; an early return after the destination was
			// opened closes the streams and removes the partial file.
			if (!completed && !copyValid) {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
					File localFile = new File(destinationFile);
					if (localFile.exists())
						localFile.delete();
				}
				catch (Exception ex) {
					StatusHolder.setStatus(-1007);
				}
			}
		}
	}

	public boolean trashFile(Context context, Handler handler, String currentPath) {
		try {
			StatusHolder.setStatus(-1030);
			// itemWait goes to 0 for the request and to 1 on success, so callers waiting on it can
			// tell a finished delete from a pending one.
			beginOperation();

			if (driveApi == null)
				return false;

			// The path is a serialized LibraryEntry whose tags hold the Drive file id; without
			// one, nothing is deleted.
			LibraryEntry line = LibraryEntry.parse(currentPath);
			if (line == null)
				return false;
			String resourceId = line.getTags();
			if (resourceId == null || resourceId.isEmpty())
			    return false;

			itemWait = 0;
			// Only a successful deleteFile sets status 0; a false result or an exception leaves
			// -1030 in StatusHolder.
			if (driveApi.deleteFile(context, resourceId)) {
				itemWait = 1;
				StatusHolder.setStatus(0);
				return true;
			}
		}
		catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Deletes each serialized entry through trashFile after making sure a connection exists, and
	 * posts the current path before each item. Entries that fail to parse are skipped, and items
	 * that succeed are recorded with addSelectedItem. The result is judged by getItemCount() after
	 * the loop, not by the last trashFile result.
	 */
	public boolean removeFileList(Context context, Handler handler, List<String> fileList) {
		try {
			RemoteBrowser.setOnline(false);
			resetCounts();
			StatusHolder.setStatus(-1030);
			if (fileList == null || fileList.size() == 0)
				return false;

			LibraryEntry line;
			StatusHolder.setStatus(-1000);
			// notifyConnected may only request the accounts permission and return false, in which
			// case nothing is deleted.
			if (!notifyConnected(context, handler))
				return false;
			FileUtils.postMessage(handler, 5031);
			StatusHolder.setStatus(-1030);
			for (String item : fileList) {
				line = LibraryEntry.parse(item);
				if (line == null)
					continue;
				String filePath = PathResolver.normalizePath(context,  line.getPath());
				try {
					setCurrentPath(filePath);
					FileUtils.postMessage(handler, 5033);
				} catch (Exception ex) {
				}

				try {
					boolean result = trashFile(context, handler, item);
					if (result)
					    addSelectedItem(filePath);
				} catch (Exception ex) {
				}
			}

			if (getItemCount() > 0) {
				StatusHolder.setStatus(0);
				return true;
			}

		} catch (Exception ex) {
		}
		return false;
	}

	@Override
	public List<String> fetchList(Context context, Handler handler, String remotePath) {
		// Lists with the filter of every known extension, so the filter check in fetchItems admits
		// all recognised file types.
		return fetchItems(context, handler, remotePath, FileTypes.getAllExtensions());
	}

	public void setRootPath(String path) {
		// The root directory is the location's display name followed by the resolved path.
		rootDir = getLocation().getDisplayName() + resolvePath(null, path);
	}

	@Override
	public List<String> fetchItems(Context context, Handler handler, String remotePath, String filter) {
		List<String> dataList = new ArrayList<>();
		String resourceId;
		String currentPath;
		int attempt;
		LibraryEntry line;

		try {
			StatusHolder.setStatus(-1005);
			waitList();
			waitItem();
			itemWait = 0;

			dataList.clear();

			// Null here rather than an empty list, so callers can tell "not run" from "empty
			// folder".
			if (context == null || handler == null)
				return null;

			if (driveApi == null)
				return null;

			// The folder id is resolved in order: the entry's tags, "root" when the leaf is the
			// root id, the registered name, the parent listing, and finally "root".
			resourceId = "";
			line = LibraryEntry.parse(remotePath);
			if (line != null)
				resourceId = line.getTags();

			String rootPath = FileUtils.getLeafName(PathResolver.normalizePath(context, remotePath));
			if (rootPath.equals(getRootId()))
				resourceId = "root";

			if (resourceId == null || resourceId.isEmpty())
				resourceId = getNameForPath(context, remotePath);

			if (resourceId == null || resourceId.isEmpty()) {
				List<String> itemList = loadList(context,
						FileUtils.getParentDir(PathResolver.normalizePath(context, remotePath)));
				if (itemList != null) {
					int index = indexOfItem(context, itemList, remotePath);
					if (index >= 0) {
						line = LibraryEntry.parse(itemList.get(index));
						if (line != null)
							resourceId = line.getTags();
					}
				}
			}

			if (resourceId == null || resourceId.isEmpty())
				resourceId = "root";

			currentPath = PathResolver.normalizePath(context, remotePath);
			FileUtils.postMessage(handler, 5003);
			attempt = 0;
		} catch (Exception ex) {
			// A failure while resolving the id yields an empty list with itemWait set to -99, not
			// null.
			dataList.clear();
			itemWait = -99;
			return dataList;
		}

		try {
			FileList fileList = null;
			// At most two calls are made: the requested folder, then the root if that one failed;
			// a failing root ends the loop at once.
			while (attempt < 2) {
				try {
					fileList = driveApi.listFiles(context, resourceId);
					break;
				} catch (UserRecoverableAuthIOException e) {
					// authorization has to be renewed: reset to the root, reconnect and queue the listing again
					line = new LibraryEntry();
					line.clearValues();
					line.setValue(0, getRootId());
					line.setTags("root");
					ViewerHelper.transferStateHolder().putStringExtra("file_list_path", line.toString());
					ViewerHelper.transferStateHolder().putFileList("file_list", dataList);
					FileUtils.postMessage(handler, 5019);
					isSupported(context);
					notifyConnected(context, handler);
					String newPath = resourceId.equals("root") ? getRootId() : currentPath;
					ViewerHelper.transferStateHolder().enqueueList(GoogleDriveClient.this, context, handler, newPath, filter, true);
					return null;
				} catch (Exception ex) {
					// This error message is handled like an authorization failure: the state is
					// reset to the root and the listing is queued after reconnecting.
					if (ex.getMessage() != null && ex.getMessage().contains("name must not be empty")) {
						line = new LibraryEntry();
						line.clearValues();
						line.setValue(0, getRootId());
						line.setTags("root");
						ViewerHelper.transferStateHolder().putStringExtra("file_list_path", line.toString());
						ViewerHelper.transferStateHolder().putFileList("file_list", dataList);
						FileUtils.postMessage(handler, 5019);

						isSupported(context);
						notifyConnected(context, handler);
						String newPath = resourceId.equals("root") ? getRootId() : currentPath;
						ViewerHelper.transferStateHolder().enqueueList(GoogleDriveClient.this, context, handler, newPath, filter, true);
						return null;
					}

					// a folder that cannot be listed falls back to the root once
					if (!resourceId.equals("root")) {
						attempt += 1;
						resourceId = "root";
						continue;
					}
					break;
				}
			}

			// Both attempts failed: the root directory is reported with an empty list and null is
			// returned.
			if (fileList == null) {
				itemWait = -99;
				ViewerHelper.transferStateHolder().putStringExtra("file_list_path", getRootDir());
				ViewerHelper.transferStateHolder().putFileList("file_list", dataList);
				FileUtils.postMessage(handler, 5019);
				return null;
			}

			// After a fallback to the root, the root id becomes the root directory, so entries are
			// built under the root rather than the requested path.
			findRootDir(context, resourceId.equals("root") ? getRootId() : currentPath);
			line = new LibraryEntry();
			List<com.google.api.services.drive.model.File> result = fileList.getFiles();
			boolean isFolder;
			String fileName;

			if (result != null && !result.isEmpty() ) {
				ExtensionResolver resolver = new ExtensionResolver();
				for (com.google.api.services.drive.model.File gFile : result) {
					try {
						fileName = gFile.getName();
						// A name without an extension takes one from its mime type, so documents
						// without an extension can still match the extension filter.
						if (FileUtils.getExtensionOf(fileName).isEmpty()) {
							fileName = fileName + resolver.getExtension(context, gFile.getMimeType());
						}
						currentPath = FileUtils.combinePath(getRootDir(), fileName);

						isFolder = gFile.getMimeType().equals("application/vnd.google-apps.folder");
						// Folders are registered by path even when filtered out, so later listings
						// can find their ids with getNameForPath.
						if (isFolder)
							registerName(context, currentPath, gFile.getId());

						// The filter applies only to files; an empty filter admits every file.
						if (!isFolder && !(filter.isEmpty() || FileUtils.matchesFilter(currentPath, filter)))
							continue;

						gFile.getParents();

						// Each file gets a fresh entry, so a folder carries no earlier file's size; the
						// row is serialized right away at the end of the iteration.
						line = new LibraryEntry();
						line.setValue(0, currentPath);
						line.setFavorite(isFolder);
						line.setTags(gFile.getId());
						line.setVisible(gFile.getIsAppAuthorized());
						// A file missing its modified time or mime type throws and is left out by
						// the per-item catch; the creation time is filled with the modified time
						// too.
						line.setModifiedAt(gFile.getModifiedTime().getValue());
						line.setCreatedAt(gFile.getModifiedTime().getValue());
						if (!isFolder) {
							try {
								line.setFileSize(gFile.getSize());
								// If the size cannot be read, both size and stamp fall back to 0.
								line.setStamp(gFile.getSize());
							} catch (Exception ex) {
								line.setFileSize(0L);
								line.setStamp(0L);
							}
						}

						dataList.add(line.toString());
						putNamedPath(context, gFile.getId(), currentPath);
					} catch (Exception ex) {
					}
				}
			}

			putCache(context, getRootDir(), dataList);
			itemWait = 1;
			// The listed folder's id is stored against the root directory, so the next listing of
			// that path resolves to the same folder.
			putNamedPath(context, resourceId, getRootDir());
			ViewerHelper.transferStateHolder().setResultCode(0);
			// line holds either the last file's entry or the one made before the loop; clearing it
			// lets it carry only the current path and the folder id to the handler.
			line.clearValues();
			line.setValue(0, ViewerHelper.transferStateHolder().getCurrentPath());
			line.setTags(resourceId);

			ViewerHelper.transferStateHolder().putStringExtra("file_list_path", line.toString());
			ViewerHelper.transferStateHolder().putFileList("file_list", dataList);
			FileUtils.postMessage(handler, 5010);
			return dataList;

		} catch (Exception ex) {
			try {
				itemWait = -99;
				line = new LibraryEntry();
				line.clearValues();
				line.setValue(0, getRootId());
				line.setTags("root");
				ViewerHelper.transferStateHolder().putStringExtra("file_list_path", line.toString());
				ViewerHelper.transferStateHolder().putFileList("file_list", dataList);
				FileUtils.postMessage(handler, 5019);
				return null;
			} catch (Exception e) {
			}
		}

		// Reached only when the error handling in the catch above throws itself.
		dataList.clear();
		itemWait = -99;
		return dataList;
	}

	@Override
	public boolean fetchFile(Context context, Handler handler,
							 String storageFile, String remoteFile, long fileSize) {
		try {
			if (storageFile != null)
				storageFile.isEmpty();

			StatusHolder.setStatus(-1020);
			itemWait = 0;

			if (driveApi == null)
				return false;

			String fileName = FileUtils.baseName(remoteFile);
			String localFile = driveApi.uploadFile(context, fileName, remoteFile, folderId(context, storageFile));
			if (localFile != null && !localFile.isEmpty()) {
				StatusHolder.setStatus(0);
				return true;
			}

		} catch (Exception ex) {
			itemWait = -99;
		}
		itemWait = -99;
		return false;
	}

	/** The Drive id of a folder by its path (full or below the entry), as the listing registers it; the top folder and an unknown one are "root". */
	private String folderId(Context context, String path) {
		// Example: a path whose folder was never listed has no registered id and maps to "root".
		String id = getNameForPath(context, resolveFullPath(context, path));
		return id == null || id.isEmpty() ? "root" : id;
	}

	@Override
	public boolean isSupported(Context context) {
		try {
			if (signInClient != null) {
				signInClient.signOut();
			}
			signInClient = null;
		} catch (Exception ex) {
		}
        signInClient = null;
		return true;
	}

	@Override
	public boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		try {
			if (!isBusy())
				return false;

			if (requestCode == 30001) {
				clearBusy();
				if (resultCode == Activity.RESULT_OK && data != null)
					handleSignInIntent(context, data);
				else {
					status = -99;
					sendStatus(Operation.CONNECT_ERROR);
				}
				return true;
			}
		} catch (Exception ex) {
            return false;
		}
		return false;
	}

	@Override
	public void onStart(Activity owner) {
        try {
            // Without a client from configureSignIn there is nothing to launch.
            if (signInClient == null)
                return;
            Intent signInIntent = signInClient.getSignInIntent();
            // The registry's keyed register works after the owner has started, unlike
            // registerForActivityResult.
            ActivityResultLauncher<Intent> signInLauncher =
                    ((androidx.activity.ComponentActivity) owner).getActivityResultRegistry().register(
                            "gdrive_sign_in", new ActivityResultContracts.StartActivityForResult(), result ->
                                    onSignInActivityResult(owner, result));

            if (signInLauncher != null)
                signInLauncher.launch(signInIntent);
        }
        catch (Exception ex) {
        }
	}

	@Override
	public boolean notifyConnected(Context context, Handler handler) {
		try {
			StatusHolder.setStatus(-1000);
			waitList();
			status = 0;

			if (context == null)
				return false;


			// A permission check result other than 0 (PERMISSION_GRANTED) requests GET_ACCOUNTS
			// with code 30003 and returns false; context must be an Activity for the request.
			if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission("android.permission.GET_ACCOUNTS") != 0) {
				FileTaskController.defaultDomain = ServerProfile.ProtocolType.GDRIVE;
				((Activity) context).requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, 30003);
				return false;
			}
			else
				FileTaskController.defaultDomain = ServerProfile.ProtocolType.GDRIVE;

			// Busy must be set before the sign-in result arrives, because onActivityResult ignores
			// results while not busy.
			markBusy();

			if (configureSignIn(context, handler, getLocation().getAccount()))
			 	return true;

			// Every path after configureSignIn returns true, so true only means the attempt was
			// started or reused, not that Drive is usable.
			if (status != 0)
				return true;

			if (handler != null)
				FileUtils.postMessage(handler, 5002);

			return true;
		} catch (Exception ex) {
			status = -99;
			sendStatus(Operation.CONNECT_ERROR);

			return false;
		}

	}

	@Override
	public boolean deleteItems(Context context, Handler handler, String... paths) {
		try {
			// Arrays.asList is wrapped in an ArrayList so removeFileList gets a resizable list.
			return removeFileList(context, handler, new ArrayList<>(Arrays.asList(paths)));
		}
		catch (Exception ex) {
		}
		return false;
	}

	@Override
	public boolean copyItem(Context context, Handler handler,
							String currentFile, String path, long fileSize,
							String destinationFile, boolean overwrite) {
		String storagePath = path;

        waitList();
		waitItem();
		StatusHolder.setStatus(-1010);
		RemoteBrowser.setOnline(false);
		itemWait = 0;
		cancelled = false;
		extra = "";
        RemoteBrowser.setOnline(false);

		File file1 = new File(destinationFile);
		if (file1.exists() && file1.isFile()) {
		    try {
                itemWait = 1;
                StatusHolder.setStatus(0);
                return true;
            } catch (Exception ex) {
            }
		}

		try {

			StatusHolder.setStatus(-1010);
			RemoteBrowser.setOnline(false);
			setCurrentPath(path);
			setLastLoadTime(0);
			setLastRequestTime(1);

			if (path.startsWith("content://com.google")) {
				cancelled = true;
				storagePath = path.substring(10);
			}

			StatusHolder.setStatus(-1010);
			String rootPath = getLocation().getDisplayName();
			// An empty display name means no Drive location is configured, so the copy fails.
			if (rootPath == null || rootPath.isEmpty())
				return false;

			StatusHolder.setStatus(-1010);
			if (!cancelled) {
				LibraryEntry line = LibraryEntry.parse(currentFile);
				if (line == null)
					return false;

				// The file id comes from the entry's tags, then findPath, then a listing entry
				// whose path matches ignoring case.
				String resourceId = line.getTags();
				if (resourceId == null || resourceId.isEmpty())
					resourceId = findPath(context, currentFile);


				if (resourceId == null || resourceId.isEmpty()) {
					List<String> fileList = loadList(context, getLocation().getDisplayName());
					if (fileList == null)
						fileList = fetchList(context, handler, currentFile);
					if (fileList == null)
						return false;
					for (String item : fileList) {

						line = LibraryEntry.parse(item);
						if (line == null)
							continue;

						if (line.getPath().equalsIgnoreCase(storagePath)) {
							resourceId = line.getTags();
							break;
						}
					}
				}
                if (resourceId == null || resourceId.isEmpty())
                    return false;

				try {
					boolean isSuccess = copyFromDrive(context, handler, resourceId, storagePath, destinationFile, fileSize, overwrite);
					if (isSuccess) {
						StatusHolder.setStatus(0);
						return true;
					} else {
						itemWait = -99;
						return false;
					}
				} catch (Exception ex) {
					return false;
				}
			}

			try {

				// copyFromUri returns the cache path on success and an empty string on failure or
				// abort.
				String currentAction = copyFromUri(context, handler, path, overwrite);
				if (currentAction == null || currentAction.isEmpty()) {
					itemWait = -99;
					return false;
				}
				StatusHolder.setStatus(0);
			} catch (Exception ex) {
				itemWait = -99;
				return false;
			}
		} finally {
            RemoteBrowser.setOnline(false);
		}

		return true;

	}

	@Override
	public void findRootDir(Context context, String s) {
        // The path is normalized before setRootPath prefixes the display name.
        setRootPath(PathResolver.normalizePath(context, s));
	}

	@Override
	public void setChanged(Context context) {
		super.setChanged(context);
	}

	@Override
	public boolean moveItem(Context context, Handler handler, String sourcePath, String fromFile, String destPath) {
		try {
			waitList();
			waitItem();
			StatusHolder.setStatus(-1000);
			if (driveApi == null)
				return false;

			// A null handler means that, if a fresh sign-in is needed, configureSignIn cannot
			// start it through a message.
			if (!notifyConnected(context, null)) {
				return false;
			}

			StatusHolder.setStatus(-1006);
			LibraryEntry line = LibraryEntry.parse(sourcePath);
			if (line == null)
				return false;
			String fileId = line.getTags();
			if (fileId == null || fileId.isEmpty())
			    return false;

			// A new parent folder moves the file: the folders' ids go as Drive's addParents/removeParents.
			String from = FileUtils.parentPath(resolvePath(context, fromFile));
			String newName = resolvePath(context, destPath);
			String to = FileUtils.parentPath(newName);
			boolean moving = !from.equals(to);
			itemWait = 0;
			if (driveApi.renameFile(context, fileId, FileUtils.getLeafName(newName),
					moving ? folderId(context, to) : null, moving ? folderId(context, from) : null)) {
				itemWait = 1;
				StatusHolder.setStatus(0);
				return true;
			}
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Copies the content at sourceFile into the app's cache directory under its display name and
	 * returns that cache path; the path is also stored in extra. It returns an empty string when
	 * the streams cannot be opened or the copy is aborted. Any exception deletes the cache file,
	 * sets -1, and also returns an empty string.
	 */
	public String copyFromUri(Context context, Handler handler, String sourceFile, boolean overwrite) {

		Cursor cursor = null;
		InputStream in = null;
		OutputStream out = null;
        String currentFile = "";
        String cacheFile = "";
        String currentDir;

		String fileName = "";
		try {

			StatusHolder.setStatus(-1010);
			RemoteBrowser.setOnline(false);
			Uri uri = Uri.parse(sourceFile);
			ContentResolver contentResolver = context.getContentResolver();
			currentDir = getRootId();

			try {
				cursor = contentResolver.query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst())
					fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
				else {
					// A missing row is turned into an exception, so the catch reports failure with
					// -1.
					throw new IOException("Empty cursor returned for file.");
				}
			}
			finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}

			if (fileName != null) {
				// Only the last path segment is kept, so a display name like "x/y.pdf" becomes
				// "y.pdf" and cannot point outside the cache directory; "." and ".." are rejected.
				fileName = new File(fileName).getName();
				if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
					throw new IOException("Invalid file name returned for file.");
			}

			// This Drive-side path is used only to show progress through setCurrentPath; the data
			// goes to the cache file.
			String destinationFile = FileUtils.combinePath(currentDir, fileName);
			cacheFile = FileUtils.combinePath(FileUtils.getCacheDir(context,
					ServerProfile.ProtocolType.CACHE),fileName);
			currentFile = PathResolver.toAbsolutePath(context, cacheFile);

			setCurrentPath(destinationFile);
			setLastRequestTime(1);

			try {
			    File testFile = new File(currentFile);
			    if (testFile.exists() && testFile.length() == getLastRequestTime() && (overwrite || ViewerHelper.getFileOverwrite() == 0 )) {
			    	StatusHolder.setStatus(0);
                    return cacheFile;
			    }
            }
			catch (Exception ex) {
            }

			out = com.alvario.easyview.support.DocumentFiles.openOutputStream2(context, currentFile);
			in = contentResolver.openInputStream(uri);

			if (out == null || in == null) {
				StatusHolder.setStatus(-1010);
				try {
					if (in != null)
						in.close();
				}
				catch (Exception ex) {
				}
				try {
					if (out != null)
						out.close();
				}

				catch (Exception ex) {
				}
				return "";
			}

			FileUtils.postMessage(handler, 5041);

			byte[] buf = new byte[65536];
			long lastTransfer = 0;
			int len = 0;
			int waitCount = 0;
			boolean aborted = false;

			while (true) {

				if (RemoteBrowser.isOnline()) {
					StatusHolder.setStatus(-1011);
					aborted = true;
					break;
				}

				if (RemoteBrowser.isPending(context, this)) {
					StatusHolder.setStatus(-1);
					aborted = true;
					break;
				}

				// Reads are capped at 32768 bytes although the buffer holds 65536.
				len = in.read(buf, 0, 32768);

				if (len < 0)
					break;
				else if (len == 0) {
					waitCount += 1;
					// As in copyFromDrive, empty reads are totalled, not reset, here with a cap of
					// 10000.
					if (waitCount > 10000)
						break;
				} else {
					out.write(buf, 0, len);
				}

				setLastLoadTime(getLastLoadTime() + len);

				if (getLastLoadTime() - lastTransfer >= 32768 ) {
					lastTransfer = getLastLoadTime();
					FileUtils.postMessage(handler, 5043);
				}

			}

			if (aborted) {
				try {
					in.close();
				}
				catch (Exception ex) {
				}
				try {
					out.close();
				}
				catch (Exception ex) {
				}
				return "";
			}

			in.close();
			out.close();
			in = null;
			out = null;
			StatusHolder.setStatus(0);

		} catch(Exception e) {

			try {

				if (in != null)
					in.close();
			}
			catch (Exception ex) {
			}
			try {
				if (out != null)
					out.close();
			}
			catch (Exception ex) {
			}
			try {
				if (!currentFile.isEmpty())
					new File(currentFile).delete();
			}
			catch (Exception ex) {
			}
			StatusHolder.setStatus(-1);
			return "";

		}
		extra = cacheFile;
		return cacheFile;

	}

	@Override
	public boolean isReady(Context context) {
		return true;
	}
}
