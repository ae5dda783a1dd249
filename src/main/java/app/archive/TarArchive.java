/*
 * Reads tar archives through Apache Commons Compress and offers the same size, extract and
 * in-memory read operations as the other archive sources. TarReader wraps one forward-only
 * TarArchiveInputStream, so every data lookup reopens the file and scans headers from the start
 * until a name matches. loadEntries stores each accepted header in the shared items and names
 * lists. findEntry answers metadata questions from those lists, while entry data is read from the
 * stream that TarReader positions. Failures close everything, and the next call reopens the file
 * through the stored archivePath.
 */
package app.archive;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import app.book.nav.ByteBuilder;
import app.book.nav.CategoryResolver;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;

public class TarArchive extends ArchiveSource {

    /**
     * Keeps the header from listing for size and time; data is always read through TarReader
     * instead.
     */
    static class TarEntry extends ArchiveSource.ArchiveEntry {
        TarArchiveEntry tarEntry;
    }

    /**
     * Null whenever the archive is closed; a single reader and its single stream serve every read.
     */
    private TarReader reader = null;

    /**
     * Throws instead of returning an unopened object; create_filelist chooses whether entries are
     * listed during opening.
     */
    public TarArchive(String path, boolean create_filelist) throws Exception {
        ready = true;
        setType(ArchiveType.ZIP);
        if (!open(path, create_filelist)) {
            throw new Exception("TEzZip_Tar.open error");
        }
    }

    /**
     * Stores the path and charset so that reopen() can rebuild the stream at its start; both
     * constructors open at once and throw if the file is missing.
     */
    static class TarReader {
        private TarArchiveInputStream tis;
        private String path = "";
        private String encoding = "";

        TarReader(File file, String encoding) throws FileNotFoundException {
            open(file.getAbsolutePath(), encoding);
        }

        TarReader(File file, String encoding, boolean flag) throws FileNotFoundException {
            open(file.getAbsolutePath(), encoding);
        }

        public void close() {
            try {
                if (tis != null) {
                    tis.close();
                }
                tis = null;
            } catch (Exception e) {
            }
        }

        /**
         * Scans from the first header for a name that matches ignoring case, then returns the
         * shared stream positioned at that entry's data, so reading it yields only that entry.
         * Returns null for a null or empty name, when nothing matches or on error, closing the
         * stream in the last two cases.
         */
        public TarArchiveInputStream getEntryStream(String filename) {
            if (filename == null) {
                return null;
            }
            if (filename.isEmpty()) {
                return null;
            }
            try {
                reopen();
                TarArchiveEntry tarEntry;
                while (true) {
                    tarEntry = tis.getNextTarEntry();
                    if (tarEntry == null) {
                        close();
                        return null;
                    }
                    if (tarEntry.getName().equalsIgnoreCase(filename)) {
                        break;
                    }
                }
                return tis;
            } catch (Exception e) {
            }
            close();
            return null;
        }

        /**
         * Advances the stream by one header; returns null at the end, on error or when closed.
         */
        public TarArchiveEntry getNextEntry() {
            if (tis == null) {
                return null;
            }
            try {
                return tis.getNextTarEntry();
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Closes, then opens the same path and charset, which places the stream at the first
         * header.
         */
        public boolean reopen() throws FileNotFoundException {
            close();
            return open(path, encoding);
        }

        /**
         * The charset is handed to the tar stream for decoding entry names.
         */
        public boolean open(String filename, String encoding) throws FileNotFoundException {
            close();
            tis = new TarArchiveInputStream(new FileInputStream(filename), encoding);
            path = filename;
            this.encoding = encoding;
            return true;
        }
    }

    /**
     * encoding picks the charset for names: 0 gives ms949, 1 gives UTF-8 and 2 gives UTF-16;
     * open() always passes 0.
     */
    private boolean openArchive(String filePath, boolean buildList, int encoding) {
        try {
            close();
            if (buildList) {
                clearEntries();
            }
            if (filePath.isEmpty()) {
                filePath = archivePath;
            }
            if (filePath.isEmpty()) {
                close();
                return false;
            }
            File tarFile = new File(filePath);
            // Any other value leaves reader null, so building the list then fails in loadEntries
            // and the archive is closed.
            switch (encoding) {
                case 0:  // open with "ANSI"
                    reader = new TarReader(tarFile, "ms949");
                    break;
                case 1: // open with "UTF8"
                    reader = new TarReader(tarFile, "UTF-8", false);
                    break;
                case 2: // open with "UTF16"
                    reader = new TarReader(tarFile, "UTF-16", false);
                    break;
            }
            archivePath = filePath;
            currentPath = filePath;
            // opened is set before loadEntries(), which refuses to run without it.
            opened = true;
            if (buildList) {
                if (!loadEntries()) {
                    close();
                    return false;
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError e) {
        } catch (Throwable e) {
            close();
            throw e;
        }
        close();
        return false;

    }

    /**
     * Linear scan that ignores case, so it works in any item order; returns null on an empty list
     * or when nothing matches.
     */
    private TarArchiveEntry findEntry(String name) {
        if (items.size() <= 0) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            ArchiveEntry entry = items.get(i);
            if (entry.name.equalsIgnoreCase(name)) {
                return ((TarEntry) entry).tarEntry;
            }
        }
        return null;
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
        items.clear();
    }

    @Override
    public void close() {
        super.close();
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    @Override
    public long sizeOf(String path) {
        // The path is not lower-cased, because the comparison ignores case; getRealSize() gives
        // the entry's data size, and -1 marks an unknown entry.
        TarArchiveEntry tarEntry = findEntry(path);
        if (tarEntry == null) {
            return -1;
        }
        return tarEntry.getRealSize();
    }

    @Override
    public boolean extract(String fullExportPath, String zipEntryName) {
        if (!opened) {
            if (!open(archivePath, true)) {
                return false;
            }
        }
        InputStream is = null;
        BufferedOutputStream os = null;
        try {
            TarArchiveEntry tarEntry = findEntry(zipEntryName.toLowerCase());
            if (tarEntry == null) {
                return false;
            }
            File extractedFile = new File(fullExportPath);
            // An existing file with the same length is reused and cached without reading again.
            if (extractedFile.exists()) {
                if (extractedFile.length() == tarEntry.getRealSize()) {
                    addToCache(fullExportPath);
                    return true;
                }
            }
            is = reader.getEntryStream(zipEntryName);
            // A null stream means no header matched the name, or the scan failed.
            if (is == null) {
                return false;
            }
            // available() is taken as the number of bytes left in the current entry, that is, the
            // expected size; a zero-length entry counts as failure.
            int realSize = is.available();
            if (realSize <= 0) {
                return false;
            }
            os = new BufferedOutputStream(new FileOutputStream(fullExportPath));
            final int BLOCK = (128 * 1024);
            byte[] buf = new byte[BLOCK];
            int packetSize = 0;
            int len;
            try {
                // Copies in 128 KiB blocks and stops once the expected count is reached; a read
                // error ends the loop, and the byte count then decides the result.
                while ((len = is.read(buf, 0, BLOCK)) > 0) {
                    os.write(buf, 0, len);
                    packetSize += len;
                    if (packetSize >= realSize) {
                        break;
                    }
                }
            } catch (Exception e) {
            }
            os.close();
            os = null;
            addToCache(fullExportPath);
            // Returns true only when exactly realSize bytes were written.
            return (packetSize == realSize);
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
        // Exception path: closing the reader and state makes the next call reopen the file.
        close();
        return false;
    }

    @Override
    public boolean readInto(ByteBuilder out, String path) {
        // 209,715,200 bytes, checked against the header's real size before any data is read.
        int MEM_LIMIT = (200 * 1024 * 1024); // 200MB limit
        out.reset();
        if (!opened) {
            if (!open(this.archivePath, true)) {
                return false;
            }
        }
        InputStream is = null;
        try {
            TarArchiveEntry tarEntry = findEntry(path.toLowerCase());
            if (tarEntry == null) {
                return false;
            }
            int size = (int) tarEntry.getRealSize();
            if (size <= 0) {
                return false;
            }
            if (size > MEM_LIMIT) {
                return false;
            }
            // getEntryStream reopens the file and scans to the entry; closing that stream in
            // finally also closes the reader's stream, which the next lookup reopens anyway.
            byte[] buffer = new byte[(128 * 1024)];
            is = reader.getEntryStream(path);
            if (is == null) {
                return false;
            }
            int len;
            try {
                // The stream ends at the entry's last byte, so this loop reads exactly that entry.
                while ((len = is.read(buffer, 0, buffer.length)) > 0) {
                    out.appendBytes(buffer, 0, len);
                }
            } catch (Exception e) {
                // The rethrow lands in the outer catch, which closes the archive and returns
                // false.
                throw e;
            }
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        close();
        return false;
    }

    @Override
    public byte[] readBytes(String path) {
        // Mirrors readInto but collects the bytes into a new array; every failure returns null.
        if (!opened) {
            if (!open(this.archivePath, true)) {
                return null;
            }
        }
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            TarArchiveEntry tarEntry = findEntry(path.toLowerCase());
            if (tarEntry == null) {
                return null;
            }
            int size = (int) tarEntry.getRealSize();
            if (size <= 0) {
                return null;
            }
            if (size > (200 * 1024 * 1024)) {
                return null;
            }

            byte[] buffer = new byte[(128 * 1024)];
            is = reader.getEntryStream(path);
            if (is == null) {
                return null;
            }

            os = new ByteArrayOutputStream();
            int len;
            try {
                while ((len = is.read(buffer, 0, buffer.length)) > 0) {
                    os.write(buffer, 0, len);
                }
            } catch (Exception e) {
                throw e;
            }
            return os.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
            }
        }
        close();
        return null;
    }

    public boolean open(String filePath, boolean buildList) {
        // Always opens with the first charset case.
        return openArchive(filePath, buildList, 0 /* ANSI */);
    }

    public boolean loadEntries() {
        try {
            // Clearing first means a rerun does not duplicate entries.
            clearEntries();
            if (!opened) {
                return false;
            }
            if (reader == null) {
                return false;
            }
            // Reopens, drains every header once, then reopens again so that the listing pass
            // starts at the first header.
            if (!reader.reopen()) {
                return false;
            }
            TarArchiveEntry tarEntry;
            while ((tarEntry = reader.getNextEntry()) != null) {
            }
            if (!reader.reopen()) {
                return false;
            }
            String forbiddenExt = FileTypes.getIgnoredExtensions();
            String ext;
            // Skips directories, names without a dot, extensions in the ignored list (a substring
            // test on that String), and lower-cased names containing download or torrent;
            // separators stay as stored.
            while ((tarEntry = reader.getNextEntry()) != null) {
                if (tarEntry.isDirectory()) {
                    continue;
                }
                ext = tarEntry.getName();
                if (!ext.contains("."))
                    continue;
                ext = FileUtils.getExtension(ext).toLowerCase();
                if (ext.isEmpty()) {
                    continue;
                }
                if (forbiddenExt.contains(ext)) {
                    continue;
                }
                TarEntry entry = new TarEntry();
                entry.name = tarEntry.getName().toLowerCase();
                if (entry.name.contains("download") || entry.name.contains("torrent")) {
                    continue;
                }
                entry.category = CategoryResolver.resolve(entry.name);
                entry.tarEntry = tarEntry;
                // getModTime() supplies the modification time, stored in milliseconds.
                entry.time = tarEntry.getModTime().getTime();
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
        } catch (Exception e) {
        }
        // Any exception while listing closes the archive and returns false.
        close();
        return false;
    }

}
