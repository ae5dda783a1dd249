/*
 * Fills the browser slot for the SMB2 protocol. Connecting always fails: notifyConnected reports
 * CONNECT_ERROR and returns false. Every other operation returns null or false without doing any
 * work.
 */
package com.alvario.easyview.cache;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import app.book.nav.FileTypes;
import app.book.nav.ServerProfile.ProtocolType;

public class Smb2Cache extends RemoteBrowser {

    /**
     * baseSuffix is set before cacheName is built from it, so the name becomes
     * "easyview.ftp.cache.SMB2".
     */
    public Smb2Cache() {
        this.locationType = ProtocolType.SMB2;
        this.baseSuffix = "SMB2";
        this.cacheName = "easyview.ftp.cache." + this.baseSuffix;
        this.getLocation().setProtocol(this.locationType);
    }

    @Override
    public boolean prepare(Context ctx) {
        return true;
    }

    @Override
    public List<String> fetchList(Context ctx, Handler handler, String path) {
        return this.fetchItems(ctx, handler, path, FileTypes.getAllExtensions());
    }

    @Override
    public boolean notifyConnected(Context ctx, Handler handler) {
        this.sendStatus(Operation.CONNECT_ERROR);
        return false;
    }

    @Override
    public List<String> fetchItems(Context context, Handler handler, String directory, String extensions) {
        return null;
    }

    @Override
    public boolean fetchFile(Context context, Handler handler, String outputFolder, String filePath, long fileSize) {
        return false;
    }

    @Override
    public boolean deleteItems(Context ctx, Handler handler, String... paths) {
        return false;
    }

    @Override
    public boolean copyItem(Context context, Handler handler, String basePath, String currentPath, long totalSize, String targetPath, boolean isDir) {
        return false;
    }

    @Override
    public boolean moveItem(Context context, Handler handler, String newName, String newParent, String basePath) {
        return false;
    }

}
