package app.archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.book.nav.ByteBuilder;

/**
 * Holds the archive reader of one book and creates the right one from the path's type: rar/cbr
 * through junrar, tar through commons-compress, anything else as zip (zip4j first, which
 * follows the UTF-8 name flag, and Commons Compress when zip4j cannot open it). sourcePath is the book the caller has loaded into it; close()
 * and reset() clear it. Files extracted through it are deleted by reset() unless it is retained.
 */
public class ArchiveCache {

	public String sourcePath = "";
	private ArchiveSource source = null;
	private boolean retained = false;
	private final List<String> closedExtracted = new ArrayList<>();

	public void setRetained(boolean retained) {
		this.retained = retained;
	}

	static ArchiveSource create(String path, boolean makeList) throws Exception {
		String lower = path.toLowerCase();
		if (lower.endsWith(".rar") || lower.endsWith(".cbr"))
			return new RarArchive(path, makeList);
		if (lower.endsWith(".tar"))
			return new TarArchive(path, makeList);
		try {
			return new ZipZip4jArchive(path, makeList);
		} catch (Exception e) {
			return new ZipCompressArchive(path, makeList);
		}
	}

	/** Opens path unless it is already open, building the entry list when makeList is set. */
	public synchronized boolean loadArchive(String path, boolean makeList) {
		if (path == null || path.isEmpty()) return false;
		if (source != null && source.opened && path.equalsIgnoreCase(source.currentPath)) {
			return !makeList || !source.names.isEmpty() || source.loadEntries();
		}
		close();
		try {
			source = create(path, makeList);
			return true;
		} catch (Exception e) {
			source = null;
			return false;
		}
	}

	/** Opens a book whose resources are named by relative links (EPUB): a lookup that misses
	 * falls back to the bare file name. */
	public boolean openArchive(String path) {
		if (!loadArchive(path, true)) return false;
		source.setMatchFileNameOnly(true);
		return true;
	}

	public synchronized void close() {
		if (source != null) {
			for (String path : source.extracted) closedExtracted.add(path);
			source.close();
		}
		source = null;
		sourcePath = "";
	}

	public synchronized void reset() {
		if (!retained) {
			for (String path : closedExtracted) new File(path).delete();
		}
		closedExtracted.clear();
		if (source != null) {
			if (!retained) {
				for (String path : source.extracted) new File(path).delete();
			}
			source.extracted.clear();
			source.reset();
		}
		sourcePath = "";
	}

	public synchronized List<String> listEntries() {
		return source == null ? new ArrayList<>() : new ArrayList<>(source.names);
	}

	/** Extracts entryName to destPath; an existing file of the entry's size counts as done. */
	public synchronized boolean cacheEntry(String destPath, String entryName) {
		return source != null && source.extract(destPath, entryName);
	}

	public boolean hasEntry(String destPath, String entryName) { return cacheEntry(destPath, entryName); }

	public synchronized boolean readEntry(ByteBuilder out, String entryName) {
		if (source == null) {
			out.reset();
			return false;
		}
		return source.readInto(out, entryName);
	}

	public synchronized byte[] readBytes(String entryName) {
		return source == null ? null : source.readBytes(entryName);
	}

	public synchronized long getLastModified(String entryName) {
		return source == null ? 0 : source.getLastModified(entryName);
	}
}
