/*
 * Filter values FolderPage checks to skip recent entries by their favorite flag.
 */
package com.alvario.easyview.filebrowser;

public enum FavoriteScope {
    favAll,
    favFolder,
    favFile
}
