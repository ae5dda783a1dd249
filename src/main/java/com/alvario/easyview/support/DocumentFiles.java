/*
 * Maps local file paths to storage-access DocumentFiles and opens output streams for writing them.
 * getDocumentFile finds the storage root that holds the file and looks up a tree URI, either
 * stored for the path or from the "#SD" preference. It then walks the remaining path segments
 * under that tree, creating any that are missing. openOutputStream2 tries a plain FileOutputStream
 * first on old API levels and for paths under the app's root path. Otherwise it resolves a
 * DocumentFile, creates parent directories and the file, takes URI permissions, and still prefers
 * a direct file stream over a content-resolver stream.
 */
package com.alvario.easyview.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import app.book.nav.FileUtils;
import app.book.nav.ServerProfile;
import lib.base.util.UriUtils;

public final class DocumentFiles {

    /**
     * Resolves file under a storage root. On API 19 and below, DocumentFile.fromFile(file) is returned directly.
     * Returns null when the file is under no known root, when no tree URI is stored, or when a
     * missing segment cannot be made.
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
    	if (Build.VERSION.SDK_INT <= 19) {
			return DocumentFile.fromFile(file);
    	}
    	
    	String root = getStorageRoot(file, context);
		if (root == null) {
			return null;
		}
    	
		boolean isRoot = false;
		String subDir = null;
		try {
			// The root and the file are both compared in canonical form; the +1 skips the
			// separator, so root "/storage/X" and file "/storage/X/Pics/a.jpg" give subDir
			// "Pics/a.jpg".
			String filePath = file.getCanonicalPath();
			if (!root.equals(filePath)) {
				subDir = filePath.substring(root.length() + 1);
			} else {
				isRoot = true;
			}
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			// Any non-IO failure, such as a substring out of range, treats the file as the root
			// itself, so the tree document is returned unchanged.
			isRoot = true;
		}
		
		DocumentFile document = null;
		DocumentFile documentTemp = null;
		try {
			// A tree URI stored for this exact path wins; the decoded "#SD" preference is only the
			// fallback, and with neither the method returns null.
			String treeUri = ViewerHelper.getPermissionFilePath(context, file.getAbsolutePath());
			if (treeUri ==null || treeUri.isEmpty()) {
				treeUri = FileUtils.decodeValue(FileUtils.getPreference(context, "#SD"));
			}
			
			Uri tree = null;
			if (treeUri != null && !treeUri.isEmpty()) tree = Uri.parse(treeUri);

			if (tree != null) {
				document = DocumentFile.fromTreeUri(context, tree);
			} else {
				return null;
			}
			
			if (isRoot) return document;
			if (subDir == null) return document;
			if (document == null) return document;
			
			// Walks down one segment at a time. A missing intermediate segment, or any segment
			// when isDirectory is set, is made with createDirectory(). The last segment of a file is made with
			// createFile("image", name).
			String[] parts = subDir.split("/");
			for (int i=0; i < parts.length; i++) {
				documentTemp = document.findFile(parts[i]);
				if (documentTemp == null) {
					if (i < parts.length-1 || isDirectory) {
						documentTemp = document.createDirectory(parts[i]);
					} else {
						documentTemp = document.createFile("image", parts[i]);
					}
					// A segment that cannot be created aborts the walk with null instead of
					// returning a partial parent document.
					if (documentTemp == null) {
						return null;
					}
				}
				document = documentTemp;
			}
		} catch (Exception e) {
			return null;
		}
	
    	return document;
    }
        
    /**
     * Returns the first root, in getStorageRoots order (primary, then external, then USB), that is
     * a string prefix of the file's canonical path. Returns null when none matches or
     * canonicalization throws.
     */
    private static String getStorageRoot(File file, Context context) {
    	String[] roots = getStorageRoots(context);
		String fileName = null;
		try {
			fileName = file.getCanonicalPath();
			for (String s: roots) {
				if (fileName.startsWith(s)) {
					return s;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
    
    /**
     * Each path is canonicalized where possible and kept raw if that throws. An exception from a
     * FileUtils call stops collection, keeping what was added so far. When the list ends up empty,
     * two fixed paths are returned instead, so the array always holds at least two entries.
     */
    @TargetApi(19)
	private static String[] getStorageRoots(Context con) {
		
	    List<String> StorageDirectories = new ArrayList<String>();
		try {
			String primary = FileUtils.getPrimaryStorage(con);
			if (!primary.isEmpty()) {
				try {
					primary = new File(primary).getCanonicalPath();
				} catch (Exception e) {}
				StorageDirectories.add(primary);
			}
			
			List<String> strExternalList = FileUtils.getExternalStorages(con);
			if (strExternalList != null) {
	    		for (String s: strExternalList) {
	    			try {
	    				s = new File(s).getCanonicalPath();
	    			} catch (Exception e) {}
	    			StorageDirectories.add(s);
	    		}
			}
			
			List<String> strUsbList = FileUtils.getUsbStorages(con);
			if (strUsbList != null) {
	    		for (String s: strUsbList) {
	    			try {
	    				s = new File(s).getCanonicalPath();
	    			} catch (Exception e) {}
	    			StorageDirectories.add(s);
	    		}
			}
		} catch (Exception e0) {
		}

		if (StorageDirectories.isEmpty()) {
			StorageDirectories.add("/storage/sdcard1");
			StorageDirectories.add("/storage/sdcard/0");
		}

		String ret[] = StorageDirectories.toArray(new String[0]);
	    return ret;
	 
	}

	public static OutputStream openOutputStream(Context context, String filePath) { return openOutputStream2(context, filePath); }

	/**
	 * Returns a plain FileInputStream, or null on any failure to open it.
	 */
	public static FileInputStream openInputStream(Context context, String filePath) {
		FileInputStream strmin = null;
		try {
			strmin = new FileInputStream(filePath);
			return strmin;
		} catch (Exception e) {
		}
		return null;
	}

	public static OutputStream openOutputStream2(Context context, String filePath) {
		OutputStream strmout = null;
		// Below API 19 only a direct stream is attempted here; if it fails, the method falls
		// through to the steps below.
		if (Build.VERSION.SDK_INT < 19) {
			try {
				strmout = new BufferedOutputStream(new FileOutputStream(filePath));	
				return strmout;
			} catch (Exception e) {
			}
		}
		
		try {
			// Paths under the app's root path, compared case-insensitively, are written directly.
			// An exception while getting the root returns null before any storage-access work.
			String root = FileUtils.getRootPath(context, ServerProfile.ProtocolType.NONE);
			if (filePath.toLowerCase().startsWith(root.toLowerCase()))  {
				try {
					strmout = new BufferedOutputStream(new FileOutputStream(filePath));	
					return strmout;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			return null;
		}

		File file = new File(filePath);
		DocumentFile document = null;
	
		// On API 21 and up, a null document means no root or tree URI applies, so a direct stream
		// is tried; if that throws too, the fromFile wrapper below is used.
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				document = getDocumentFile(file, false, context);
				if (document == null) {
					try {
						strmout = new BufferedOutputStream(new FileOutputStream(filePath));	
						return strmout;
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				document = null;
			}
		}

		if (document == null) {
			document = DocumentFile.fromFile(file);
		}
		if (document == null) {
			return null;
		}
		
		// The parent directories and the empty file are created on the filesystem before any URI
		// work; failing to create either returns null.
		if (file.getParentFile()!=null && !file.getParentFile().exists()) {
			try {
				if (!file.getParentFile().mkdirs()) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		
		try {
			if (!file.exists()) {
				try {
					if (!file.createNewFile()) {			
						return null;
					}
				} catch (Exception e) {
					return null;
				}
			}
			Uri uri = document.getUri();
			if (uri != null) {
				// Read and write access is granted to the app's own package, and the grant is
				// persisted where supported; failure to persist is ignored.
				context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				if (Build.VERSION.SDK_INT >= 21) {
					try {
						context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (Exception e) {} 
				}
			}

			try {
				// The URI comes from the document first, then UriUtils, and finally from a newly
				// created document file.
				if (uri == null) uri = UriUtils.getUri(context, filePath);
				if (uri == null) {
					uri = document.createFile("//MIME type", file.getAbsolutePath()).getUri();
				}
				strmout = new BufferedOutputStream(context.getContentResolver().openOutputStream(uri));	
			} catch (Exception e) {}

			try {
				// The direct stream is preferred; the resolver stream it replaces is closed.
				OutputStream direct = new BufferedOutputStream(new FileOutputStream(filePath));
				if (strmout != null) try { strmout.close(); } catch (Exception e) {}
				strmout = direct;
			} catch (Exception e) {}
			if (strmout != null) return strmout;
		
			// Reached only when both the resolver stream and the direct stream came back null;
			// this last direct attempt yields null through the catch below if it throws.
			strmout = new BufferedOutputStream(new FileOutputStream(filePath));

		} catch (Exception e) {
			strmout = null;
		}
		return strmout;
	}
}
