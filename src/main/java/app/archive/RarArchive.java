/*
 * Reads RAR archives through the junrar library, exposing each listed file as an entry that can be
 * sized, extracted to disk or read into memory. open() builds a junrar Archive and, when asked,
 * loadEntries() walks its file headers, filters them and inserts the kept ones into the items and
 * names lists shared with ArchiveSource. Every lookup goes through findEntry(), which depends on
 * the order loadEntries() keeps. The extract and read methods reopen the archive if an earlier
 * failure closed it, and they close it again on any exception so that the next call starts fresh.
 */
package app.archive;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import com.github.junrar.rarfile.FileHeader;

import app.book.nav.ByteBuilder;
import app.book.nav.CategoryResolver;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;
import app.book.nav.TextBuffer;

public class RarArchive extends ArchiveSource {

    /**
     * Carries the junrar header so that extraction can hand it straight back to the Archive
     * without scanning again.
     */
    static class RarEntry extends ArchiveSource.ArchiveEntry {
        com.github.junrar.rarfile.FileHeader fileHeader;
    }

    /**
     * Null whenever the archive is closed; close() resets it and open() replaces it.
     */
    private com.github.junrar.Archive archive = null;

    /**
     * Throws instead of returning an unopened object; buildList chooses whether the entry list is
     * read during opening.
     */
    public RarArchive(String filePath, boolean buildList) throws Exception {
        setType(ArchiveType.RAR);
        if (!open(filePath, buildList)) {
            throw new Exception("TEzZip_Rar.open error");
        }
    }

    /**
     * Relies on items being kept in the order indexInsert produces, which searchEntries depends
     * on. Returns null on an empty list or when nothing matches.
     */
    private FileHeader findEntry(String name) {
        if (items.size() <= 0) {
            return null;
        }
        // A negative index from searchEntries is treated as not found.
        int idx = searchEntries(items, name, true);
        if (idx >= 0) {
            return ((RarEntry) items.get(idx)).fileHeader;
        }
        return null;
    }

    @Override
    public void clearEntries() {
        // Clears the base state first, then the items list that loadEntries fills.
        super.clearEntries();
        items.clear();
    }

    @Override
    public void close() {
        super.close();
        // Errors from closing are swallowed and the field is nulled regardless, so close() can be
        // called repeatedly, including from the failure paths of open and extract.
        if (archive != null) {
            try {
                archive.close();
            } catch (Exception e) {
            }
            archive = null;
        }
    }

    @Override
    public long sizeOf(String path) {
        // Lower-cases the path because loadEntries stores names lower-cased; separators are not
        // converted here, so the path must already use forward slashes. -1 marks an unknown entry.
        FileHeader fileHeader = findEntry(path.toLowerCase());
        if (fileHeader == null) {
            return -1;
        }
        return fileHeader.getFullUnpackSize();
    }

    @Override
    public boolean extract(String fullExportPath, String zipEntryName) {
        // Failure paths call close(), so a later call reopens the archive and rebuilds the list
        // before looking up the entry.
        if (!opened) {
            if (!open(archivePath, true)) {
                return false;
            }
        }
        BufferedOutputStream os = null;
        try {
            FileHeader fileHeader = findEntry(zipEntryName.toLowerCase());
            if (fileHeader == null) {
                return false;
            }
            File extFile = new File(fullExportPath);
            // An existing file whose length equals the header's getFullUnpackSize() value is reused and cached
            // without extracting again.
            if (extFile.exists() && extFile.length() == fileHeader.getFullUnpackSize()) {
                addToCache(fullExportPath);
                return true;
            }
            // extractFile writes the whole unpacked entry into the buffered file stream; flush()
            // gets the bytes onto disk before the size check.
            os = new BufferedOutputStream(new FileOutputStream(fullExportPath));
            archive.extractFile(fileHeader, os);
            os.flush();
            long size = FileUtils.getFileSize(fullExportPath);
            // An empty result counts as failure: the file is removed and false is returned.
            if (size <= 0) {
                addToCache(fullExportPath);
                new File(fullExportPath).delete();
                os.close();
                os = null;
                return false;
            }
            addToCache(fullExportPath);
            os.close();
            os = null;
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
        // Reached only after an exception: any partial output is deleted and the archive is
        // closed, so the next call reopens it.
        try {
            File file = new File(fullExportPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
        close();
        return false;
    }

    @Override
    public boolean readInto(ByteBuilder out, String path) {
        // 200 × 1024 × 1024 = 209,715,200 bytes; larger entries are refused instead of being
        // buffered.
        int MEM_LIMIT = (200 * 1024 * 1024); // 200MB limit
        // out is emptied up front, so every false return leaves it empty.
        out.reset();
        if (!opened) {
            if (!open(this.archivePath, true)) {
                return false;
            }
        }
        ByteArrayOutputStream os = null;
        try {
            FileHeader fileHeader = findEntry(path.toLowerCase());
            if (fileHeader == null) {
                return false;
            }
            // The header's unpacked size decides acceptance before any data is decompressed.
            int size = (int) fileHeader.getFullUnpackSize();
            if (size <= 0) {
                return false;
            }
            if (size > MEM_LIMIT) {
                return false;
            }
            os = new ByteArrayOutputStream();
            archive.extractFile(fileHeader, os);
            // The whole decompressed entry is copied into out in one assign.
            out.assign(os.toByteArray());
            return true;
        } catch (Exception e) {
        } finally {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
        // Exception path: closing forces the next call to reopen and relist.
        close();
        return false;
    }

    @Override
    public byte[] readBytes(String path) {
        // Same checks as readInto, with the same 209,715,200-byte cap, but returns a fresh array,
        // or null on any failure.
        int MEM_LIMIT = (200 * 1024 * 1024);
        if (!opened) {
            if (!open(this.archivePath, true)) {
                return null;
            }
        }
        ByteArrayOutputStream os = null;
        try {
            FileHeader fileHeader = findEntry(path.toLowerCase());
            if (fileHeader == null) {
                return null;
            }
            int size = (int) fileHeader.getFullUnpackSize();
            if (size <= 0) {
                return null;
            }
            if (size > MEM_LIMIT) {
                return null;
            }
            os = new ByteArrayOutputStream();
            archive.extractFile(fileHeader, os);
            return os.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
        close();
        return null;
    }

    public boolean open(String filePath, boolean buildList) {
        try {
            // Earlier state is dropped first; with buildList the old entry list is dropped too.
            close();
            if (buildList) {
                clearEntries();
            }
            // An empty path reuses the stored archivePath, which lets extract and read reopen
            // after close().
            if (filePath.isEmpty()) {
                filePath = this.archivePath;
            }
            if (filePath.isEmpty()) {
                close();
                return false;
            }
            File rarFile = new File(filePath);
            // The null cast selects the constructor that takes a password, so the archive is
            // opened without one.
            archive = new com.github.junrar.Archive(rarFile, (String) null);
            archivePath = filePath;
            currentPath = filePath;
            // opened must be set before loadEntries(), which returns false while it is unset.
            opened = true;
            if (buildList) {
                if (!loadEntries()) {
                    close();
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        } catch (Throwable e) {
            close();
            throw e;
        }
        close();
        return false;
    }

    public boolean loadEntries() {
        try {
            // The list is rebuilt from scratch each time, so calling this twice does not duplicate
            // entries.
            clearEntries();
            if (!opened) {
                return false;
            }
            if (archive == null) {
                return false;
            }
            // A null header list is treated as an empty archive and counts as success.
            List<FileHeader> fileHeaders = archive.getFileHeaders();
            if (fileHeaders == null) {
                return true;
            }
            TextBuffer tmp = new TextBuffer();
            String forbiddenExt = FileTypes.getIgnoredExtensions();
            String ext;
            for (FileHeader fh : fileHeaders) {
                if (fh.isDirectory()) {
                    continue;
                }
                RarEntry entry = new RarEntry();
                // The name comes from getFileNameW(), and from getFileNameString() only when that is empty.
                entry.name = fh.getFileNameW().toLowerCase();
                if (entry.name.isEmpty()) {
                    entry.name = fh.getFileNameString().toLowerCase(); // fall back to the other stored name
                }
                // Skips names without a dot, names containing download or torrent, and extensions
                // found in the ignored list; forbiddenExt is a String, so that last test is a
                // substring match.
                if (!entry.name.contains(".")) {
                    continue;
                }
                if (entry.name.contains("download") || entry.name.contains("torrent")) {
                    continue;
                }
                tmp.setString(entry.name);
                // Backslash separators become forward slashes, so a stored name such as
                // "img\01.jpg" is kept as "img/01.jpg".
                tmp.replaceAll(0, "\\", "/", false);
                entry.name = tmp.asString();
                ext = FileUtils.getExtension(entry.name).toLowerCase();
                if (ext.isEmpty()) {
                    continue;
                }
                if (forbiddenExt.contains(ext)) {
                    continue;
                }
                entry.category = CategoryResolver.resolve(entry.name);
                entry.fileHeader = fh;
                // A missing modification time is stored as 0.
                entry.time = fh.getMTime() != null ? fh.getMTime().getTime() : 0;
                // A negative index means append. items and names are updated at the same
                // index so they stay parallel.
                int insertAt = indexInsert(items, entry);
                if (insertAt < 0) {
                    items.add(entry);
                    names.add(entry.name);
                } else {
                    items.add(insertAt, entry);
                    names.add(insertAt, entry.name);
                }
            }
            return true;
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        // Any exception while listing, including running out of memory, closes the archive and
        // returns false.
        close();
        return false;
    }

}
