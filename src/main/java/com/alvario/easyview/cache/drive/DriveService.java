/*
 * Runs file operations on Google Drive through one Drive client given at construction: delete,
 * list a folder, rename or move, and upload. Each call builds a request on that client and runs it
 * with execute(), which blocks until the server replies. Listing follows page tokens and merges
 * all pages into the first result. Upload takes two requests: a create that sets name, MIME type
 * and parent, then an update that sends the bytes to the id the create returned.
 */
package com.alvario.easyview.cache.drive;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.alvario.easyview.support.DocumentFiles;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.book.nav.FileUtils;
import com.google.api.client.http.ByteArrayContent;

public class DriveService {
    private final Drive drive;
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveService(Drive drive) {
        this.drive = drive;
    }

    /**
     * A null or empty id returns false without any request; a failed delete surfaces as the
     * IOException, so true means the server accepted it.
     */
    public boolean deleteFile(Context context, String fileId) throws IOException {
        if (fileId == null || fileId.isEmpty()) return false;
        drive.files().delete(fileId).execute();
        return true;
    }

    public FileList listFiles(Context context, String folderId) throws IOException {
        // The field mask limits each returned File to the listed properties, and the query keeps
        // only untrashed children of folderId.
        Drive.Files.List request = getDrive().files().list()
            .setFields("nextPageToken, files(id, name, kind, size, modifiedTime, isAppAuthorized, trashed, parents, mimeType, webViewLink, webContentLink)")
            .setQ("trashed = false and '" + folderId + "' IN parents");
        // The listing comes in pages; each next page is read and joined to the first.
        FileList list = request.execute();
        for (FileList page = list; page.getNextPageToken() != null; ) {
            // setPageToken changes the same request object, so the filter and field mask carry
            // over; with three pages, the files of pages two and three are appended to the first
            // page's list.
            page = request.setPageToken(page.getNextPageToken()).execute();
            list.getFiles().addAll(page.getFiles());
        }
        return list;
    }

    public boolean renameFile(Context context, String fileId, String reName, String addParents, String removeParents) throws IOException {
        if (fileId == null || fileId.isEmpty()) return false;
        if (reName == null || reName.isEmpty()) return false;
        // Only the writable name goes in the update body; a move changes parents by the parameters.
        File file = new File().setName(reName);
        // Passing parent ids moves the file in the same call as the rename; the ids are passed
        // through as given.
        File updatedFile = drive.files().update(fileId, file).setAddParents(addParents).setRemoveParents(removeParents).execute();

        return (updatedFile != null);
    }

    public Drive getDrive() {
        return drive;
    }

    public String uploadFile(Context context, String fileName, String filePath, String parentId) {

        String fileId = "";
        InputStream reader = null;
        try {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            String ext = FileUtils.getExtension(fileName);
            // Only an extension with a leading dot is trimmed, so ".pdf" becomes "pdf"; any other
            // value is used as it is.
            if (ext == null || ext.isEmpty() || !ext.startsWith(".")) {
                // do nothing...
            } else {
                ext = ext.substring(1);
            }
            String mimeType = mimeMap.getMimeTypeFromExtension(ext);
            // MimeTypeMap returns null for an extension it does not know, so "xyz" falls back to
            // "application/xyz".
            if (mimeType == null) mimeType = "application/" + ext;

            File metadata = new File().setMimeType(mimeType).setName(fileName);
            // The parent goes in on create only; an update takes no parents in its body.
            File googleFile = drive.files().create(metadata.clone().setParents(Collections.singletonList(parentId))).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            fileId = googleFile.getId();

            reader = DocumentFiles.openInputStream(context, filePath);
            if (reader == null) throw new IOException("File not found.");

            // The whole file is loaded into memory and sent as one ByteArrayContent.
            byte[] buffer = FileUtils.readBytes(reader);
            if (buffer == null) {
                return "";
            }
            // Set the content of the file...
            ByteArrayContent mediaContent = new ByteArrayContent(mimeType, buffer);

            // Send the request to Google Drive
            File uploaded = drive.files().update(fileId, metadata, mediaContent).execute();
            if (uploaded == null) {
                return "";
            }
        } catch (Exception ignore) {
            return "";
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (Exception ignored) {}
        }
        return fileId;
    }
}
