package app.archive;

import java.util.ArrayList;
import java.util.List;

import app.book.nav.ByteBuilder;
import app.book.nav.CategoryResolver;

/**
 * Base of the archive readers. items and names are parallel lists kept in ascending order of
 * (category, name), which findIndex's binary search relies on. archivePath is the file to reopen
 * from; currentPath is the file open now and is cleared by close().
 */
public abstract class ArchiveSource {

	public enum ArchiveType { ZIP, RAR }

	public static class ArchiveEntry {
		public String name = "";
		public String category = "";
		/** Modification time of the entry in milliseconds, 0 when unknown. */
		public long time = 0;
	}

	protected ArchiveType type = ArchiveType.ZIP;
	public String archivePath = "";
	public String currentPath = "";
	public boolean opened = false;
	/** Set once a reader has been constructed. */
	protected boolean ready = false;
	/** When set, lookups fall back to matching the bare file name. */
	protected boolean fileNameOnly = false;
	public final List<ArchiveEntry> items = new ArrayList<>();
	public final List<String> names = new ArrayList<>();
	/** Files extracted through this reader, in extraction order. */
	public final List<String> extracted = new ArrayList<>();

	public abstract boolean open(String path, boolean makeList);

	public abstract boolean loadEntries();

	public abstract long sizeOf(String name);

	public abstract boolean extract(String destPath, String entryName);

	public abstract boolean readInto(ByteBuilder out, String entryName);

	public abstract byte[] readBytes(String entryName);

	public void setType(ArchiveType type) {
		this.type = type;
	}

	public void close() {
		opened = false;
		currentPath = "";
	}

	public void reset() {
		items.clear();
		names.clear();
	}

	public void clearEntries() { reset(); }

	public boolean matchFileNameOnly() {
		return fileNameOnly;
	}

	public void setMatchFileNameOnly(boolean value) {
		fileNameOnly = value;
	}

	public void registerExtracted(String path) {
		if (!extracted.contains(path)) extracted.add(path);
	}

	public void addToCache(String path) { registerExtracted(path); }

	private static int compare(ArchiveEntry a, String category, String name) {
		int c = a.category.compareTo(category);
		return c != 0 ? c : a.name.compareTo(name);
	}

	/**
	 * Binary search by (category key, lowercased name); when the order no longer holds (the sort
	 * mode changed after listing) a linear pass compares the names. Returns -1 when missing.
	 */
	public int findIndex(List<ArchiveEntry> list, String name, boolean ignoreCase) {
		if (name == null) return -1;
		String lower = name.toLowerCase();
		String category = CategoryResolver.resolve(lower);
		int low = 0, high = list.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int c = compare(list.get(mid), category, lower);
			if (c == 0 && (ignoreCase || list.get(mid).name.equals(name))) return mid;
			if (c == 0) break;
			if (c < 0) low = mid + 1; else high = mid - 1;
		}
		for (int i = 0; i < list.size(); i++) {
			String n = list.get(i).name;
			if (ignoreCase ? n.equalsIgnoreCase(name) : n.equals(name)) return i;
		}
		return -1;
	}

	public int searchEntries(List<ArchiveEntry> list, String name, boolean ignoreCase) { return findIndex(list, name, ignoreCase); }

	/** Position that keeps list ordered when item is inserted, or -1 to append at the end. */
	public int insertIndex(List<ArchiveEntry> list, ArchiveEntry item) {
		int low = 0, high = list.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (compare(list.get(mid), item.category, item.name) <= 0) low = mid + 1;
			else high = mid - 1;
		}
		return low >= list.size() ? -1 : low;
	}

	public int indexInsert(List<ArchiveEntry> list, ArchiveEntry item) { return insertIndex(list, item); }

	/** Modification time of the entry in milliseconds, 0 when the entry is unknown. */
	public long getLastModified(String name) {
		int index = findIndex(items, name, true);
		return index < 0 ? 0 : items.get(index).time;
	}
}
