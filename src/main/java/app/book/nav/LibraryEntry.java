/*
 * Holds one library item as an ordered list of path segments, a root followed by nested segments,
 * plus metadata such as floor, level, priority, size, timestamps and text fields, and converts it
 * to and from one delimited string. encode and serialize write the segments tab-separated, then a
 * char-1 divider, then thirteen tab-terminated metadata fields in a fixed order, and fillFrom and
 * parse read that same layout back. buildPath, buildKey and join each work on a compacted copy of
 * the segments. Before joining, they drop trailing segments according to what
 * FileFormat.detectFormat reports for the last and second-to-last segment. joinPath, formatPath
 * and toKeyString start from toString, so they serialize the entry and parse it again.
 */
package app.book.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LibraryEntry {
	/**
	 * Raised only through raiseLevel and setFloor, which keep it at least floor. Direct writes to
	 * this public field bypass that rule.
	 */
	public int level = 0;
	
	/**
	 * Segments with the root at index 0 and at most 20 levels. setValue and getValue may leave
	 * empty padding here, and getValues strips it in place.
	 */
	private final List<String> values = new ArrayList<>();
	/**
	 * Lower bound for level. -1 means unset, which also applies when parsing empty text.
	 */
	private int floor = -1;
	/** The page the image reader last opened this entry at. */
	public int lastPage = -1;
	private long fileSize = 0;
	private long stamp = 0;
	private int priority = 0;
	/**
	 * Both timestamps default to construction time. fillFrom replaces them only when the
	 * serialized metadata has those fields, and an empty field becomes 0.
	 */
	private long createdAt = System.currentTimeMillis();
	private long modifiedAt = System.currentTimeMillis();
	private String title = "";
	private boolean favorite = false;
	private boolean visible = true;
	/**
	 * Empty means getKey has not stored a result yet.
	 */
	private String cachedKey = "";
	private String note = "";
	private String tags = "";
	private String source = "";
	public LibraryEntry() {}
	
	/**
	 * Field initializers run before copyFrom, so lastPage and cachedKey keep their defaults;
	 * copyFrom does not copy them.
	 */
	public LibraryEntry(LibraryEntry other) {
		copyFrom(other);
	}
	
	/**
	 * Round-trips through toString and buildPath with forDisplay false and isTree true: the root
	 * is normalized and trailing page segments are dropped.
	 */
	public String joinPath(String sep) {
		return buildPath(toString(), false, true, sep);
	}
	
	/**
	 * line must be serialized form as written by encode. Any parse failure or exception yields "".
	 */
	public static String buildPath(String line, boolean forDisplay, boolean isTree, String sep) {
		try {
			LibraryEntry entry = parse(line);
			if (entry == null) return "";
			List<String> values = new ArrayList<>(entry.getValues());
			try {
				// Removes empty segments back to front, so earlier indexes stay valid while
				// removing.
				for (int x = values.size() - 1; x >= 0; --x) {
					if (values.get(x).isEmpty()) {
						values.remove(x);
					}
				}
			} catch (Exception e) {}
			try {
				if (values.size() >= 2) {
					// Runs whether or not isTree is set, so a segment under an EPUB segment is
					// always cut.
					if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.EPUB) {
						values.remove(values.size() - 1); // remove last if parent is epub
					}
				}
			} catch (Exception e) {}
			if (isTree) {
				try {
					if (values.size() >= 2) {
						// With [root, a.zip, b.jpg], if detectFormat reports IMAGE for b.jpg, the
						// list becomes [root, a.zip].
						if (FileFormat.detectFormat(values.get(values.size() - 1)) == FileFormat.IMAGE) {
							values.remove(values.size() - 1); // remove last if image
						}
					}
				} catch (Exception e) {}
				try {
					if (values.size() >= 2) {
						// Sees the list as already shortened above. With [root, x.zip, a.jpg,
						// b.jpg], b.jpg goes first, then a.jpg goes here when x.zip reports ZIP.
						if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.ZIP) {
							if (FileFormat.detectFormat(values.get(values.size() - 1)) == FileFormat.IMAGE) {
								values.remove(values.size() - 1); // remove last if zip image
							}
						}
					}
				} catch (Exception e) {}
				try {
					if (values.size() >= 2) {
						// Cuts the segment under a PDF or TIFF segment, whatever that segment is.
						if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.PDF) {
							values.remove(values.size() - 1); // remove last if parent is pdf
						} else
							if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.TIFF) {
							values.remove(values.size() - 1); // remove last if parent is tiff
						}
					}
				} catch (Exception e) {}
			}
			if (values.size() > 0) {
				StringBuilder entryPath = new StringBuilder(values.get(0));
				// An empty root makes the result "" without looking at the other segments.
				if (entryPath.length() == 0) return entryPath.toString();
				// Display mode discards the root and keeps only the nested segments, each prefixed
				// by sep.
				if (forDisplay) {
					entryPath = new StringBuilder();
				} else {
					entryPath = new StringBuilder(FileUtils.normalize(entryPath.toString()));
				}
				for (int x = 1; x < values.size(); x++) {
					if (values.get(x).isEmpty()) break;
					entryPath.append(sep).append(values.get(x));
				}
				// A display result that stays empty, such as one with a root only, returns "" here
				// rather than reaching substring.
				if (!forDisplay || (!(entryPath.length() > 0))) {
					return entryPath.toString();
				}
				// drop the leading separator
				return new StringBuilder(entryPath.substring(1)).toString();
			}
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Same as joinPath with "#" between segments.
	 */
	public String toHashPath() {
		return joinPath("#");
	}
	
	/**
	 * A null entry gives "" rather than an exception.
	 */
	public static String serialize(final LibraryEntry entry) {
		if (entry == null) return "";
		return encode(
			entry.getValues(),
			entry.getFloor(),
			entry.getFileSize(),
			entry.getStamp(),
			entry.getLevel(),
			entry.getPriority(),
			entry.getModifiedAt(),
			entry.getCreatedAt(),
			entry.isFavorite(),
			entry.getTitle(),
			entry.getNote(),
			entry.getTags(),
			entry.getSource(),
			entry.isVisible()
		);
	}
	
	/**
	 * Parse and fill LibraryEntry from String
	 */
	public static boolean fillFrom(final LibraryEntry entry, final String data) {
		try {
			// Char 1 divides the segment list from the metadata, and char 9 (tab) divides items
			// within each part.
			String separator = String.format("%c", 1);
			String fieldSep = String.format("%c", 9);
			if (entry == null) return false;
			entry.clearValues();
			// String.split takes a regex, but neither char 1 nor tab is a regex metacharacter.
			// split also drops trailing empty strings, so the tab after the last field leaves no
			// extra item.
			String[] parts = data.split(separator);
			if (parts == null) return false;
			if (!(parts.length > 0)) return false;
			String[] paths = parts[0].split(fieldSep);
			if (paths == null) return false;
			if (paths.length > 0) {
				for (int x = 0; x < paths.length; x++) {
					int maxLevel = 20;
					// Segments beyond index 19 are ignored, matching the 20-level limit in
					// setValue.
					if (x >= maxLevel) break;
					// An empty piece is skipped but its index is still used, so "a", "", "c"
					// stores a at 0 and c at 2. The next getValues compacts this to [a, c].
					if ((paths[x] == null) || paths[x].isEmpty()) continue;
					entry.setValue(x, paths[x]);
				}
				// Data with no char-1 part still succeeds, with every metadata field left as it
				// was.
				if (!(parts.length > 1)) return true;
				String[] meta = parts[1].split(fieldSep);
				if (meta == null) return true;
				if ((meta.length) > 0) {
					if ((meta.length) > 0) {
						// Floor is applied before level, so setFloor can lift level before
						// raiseLevelText raises it further.
						entry.setFloorText(meta[0]);
					}
					if ((meta.length) > 1) {
						entry.setFileSizeText(meta[1]);
					}
					if ((meta.length) > 2) {
						entry.setModifiedAtText(meta[2]);
					}
					if ((meta.length) > 3) {
						entry.setTitle(meta[3]);
					}
					if ((meta.length) > 4) {
						// Never lowers level, so filling an entry whose level is 5 with level text
						// "3" leaves it at 5.
						entry.raiseLevelText(meta[4]);
					}
					if ((meta.length) > 5) {
						entry.setPriorityText(meta[5]);
					}
					if ((meta.length) > 6) {
						entry.setFavoriteText(meta[6]);
					}
					if ((meta.length) > 7) {
						entry.setStampText(meta[7]);
					}
					if ((meta.length) > 8) {
						entry.setTags(meta[8]);
					}
					if ((meta.length) > 9) {
						entry.setVisibleText(meta[9]);
					}
					if ((meta.length) > 10) {
						entry.setSource(meta[10]);
					}
					if ((meta.length) > 11) {
						entry.setCreatedAtText(meta[11]);
					}
					if ((meta.length) > 12) {
						entry.setNote(meta[12]);
					}
				}
				// Returns true even when a numeric field fails to parse, because each text setter
				// swallows its exception and leaves that field unchanged.
				return true;
			}
			
		} catch (Exception e) {}
		// Also reached when data is null. entry's segments were already cleared by then.
		return false;
	}
	
	/**
	 * Parse and create LibraryEntry from String
	 */
	public static LibraryEntry parse(final String data) {
		try {
			// Null or empty data gives null without building an entry.
			if (!((data == null) || data.isEmpty())) {
				LibraryEntry entry = new LibraryEntry();
				if (fillFrom(entry, data)) {
					return entry;
				}
			}
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Check if two entries are the same
	 */
	public static boolean sameEntry(LibraryEntry curEntry, LibraryEntry bkmEntry) {
		// Both entries must have a non-empty level 0. Comparison runs from level 0 and is
		// case-insensitive. getValue pads both lists as a side effect.
		try {
			if ((!(curEntry == null) && !(bkmEntry == null)) && !curEntry.getValue(0).isEmpty() && !bkmEntry.getValue(0).isEmpty()) {
				// Same 20-level limit as setValue and getValue.
				int l = 20;
				for (int z = 0; z < l; ++z) {
					if (curEntry.getValue(z).isEmpty() && bkmEntry.getValue(z).isEmpty())
						break;
					if (bkmEntry.getValue(z).isEmpty())
						return false;
					if (curEntry.getValue(z).isEmpty())
						return false;
					if (!curEntry.getValue(z).equalsIgnoreCase(bkmEntry.getValue(z)))
						return false;
				}
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * The field order here must match the meta indexes read in fillFrom: floor, fileSize,
	 * modifiedAt, title, level, priority, favorite, stamp, tags, visible, source, createdAt, note.
	 */
	public static String encode(
		List<String> values,
		long floor,
		long fileSize,
		long stamp,
		long level,
		long priority,
		long modifiedAt,
		long createdAt,
		boolean favorite,
		String title,
		String note,
		String tags,
		String source,
		boolean visible
	) {
		StringBuilder entry = new StringBuilder();
		try {
			int field = 9;
			int line = 1;
			Locale locale = Locale.getDefault();
			for (int x = 0; x < values.size(); x++) {
				// Writing stops at the first blank or whitespace-only segment, so every segment
				// after it is dropped from the output.
				if (values.get(x).trim().isEmpty()) break;
				entry.append(String.format(locale, "%s%c", values.get(x), field));
			}
			// Written even when there are no segments, so the metadata always lands in the second
			// char-1 part.
			entry.append(String.format(locale, "%c", line));
			// Each field, including the last, is followed by a tab.
			entry.append(String.format(locale, "%d", floor)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", fileSize)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", modifiedAt)).append(String.format(locale, "%c", field));
			// A tab or char 1 inside title, tags, source or note would split it on read and shift
			// every later field.
			entry.append(String.format(locale, "%s", title)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", level)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", priority)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", favorite ? 1 : 0)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", stamp)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%s", tags)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", visible ? 1 : 0)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%s", source)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%d", createdAt)).append(String.format(locale, "%c", field));
			entry.append(String.format(locale, "%s", note)).append(String.format(locale, "%c", field));
		} catch (Exception e) {}
		return entry.toString();
	}
	
	/**
	 * useNorm is passed as buildPath's forDisplay and cutFiles as isTree.
	 */
	public String formatPath(final boolean useNorm, final boolean cutFiles, final String separator) {
		return buildPath(toString(), useNorm, cutFiles, separator);
	}
	
	/**
	 * Returns the encode form, which parse and fillFrom read back.
	 */
	@Override
	public String toString() {
		try {
			return serialize(this);
		} catch (Exception e) {}
		return "";
	}
	
	public void clearValues() {
		values.clear();
	}
	
	/**
	 * Builds a "#"-joined key from a serialized line. Every segment goes through
	 * FileUtils.normalize, not only the root, and "" comes back on failure.
	 */
	public static String buildKey(String line) {
		try {
			LibraryEntry entry = parse(line);
			if (entry == null) return "";
			List<String> values = new ArrayList<>(entry.getValues());
			
			try {
				for (int x = values.size() - 1; x >= 0; --x) {
					if (values.get(x).isEmpty()) {
						values.remove(x);
					}
				}
			} catch (Exception e) {}
			
			if (values.size() >= 2) {
				try {
					if (FileFormat.detectFormat(values.get(values.size() - 1)) == FileFormat.IMAGE) {
						values.remove(values.size() - 1);
					}
				} catch (Exception e) {}
			}
			
			// Runs after the image cut, so [root, b.pdf, p.jpg] may lose p.jpg in the image step;
			// this step then tests the remaining pair [root, b.pdf].
			if (values.size() >= 2) {
				try {
					if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.PDF) {
						values.remove(values.size() - 1);
					} else 
					if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.TIFF) {
						values.remove(values.size() - 1);
					} else 
					if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.EPUB) {
						values.remove(values.size() - 1);
					}
				} catch (Exception e) {}
			}
			
			if (values.size() >= 2) {
				try {
					if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.ZIP) {
						if (FileFormat.detectFormat(values.get(values.size() - 1)) == FileFormat.IMAGE) {
							values.remove(values.size() - 1);
						}
					}
				} catch (Exception e) {}
			}
			if (values.size() > 0) {
				StringBuilder keyPath = new StringBuilder(values.get(0));
				if (keyPath.length() == 0) return keyPath.toString();
				keyPath = new StringBuilder(FileUtils.normalize(keyPath.toString()));
				for (int x = 1; x < values.size(); x++) {
					keyPath.append("#").append(FileUtils.normalize(values.get(x)));
				}
				return keyPath.toString();
			}
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Pads the list to level + 2 entries before setting. On an empty list, setValue(2, "c") gives
	 * ["", "", "c", ""]. Out-of-range levels are ignored.
	 */
	public LibraryEntry setValue(final int level, final String value) {
		try {
			if (level >= 0) {
				int maxLevel = 20;
				if (level < maxLevel) {
					for (int x = values.size(); x <= level + 1; x++) {
						values.add("");
					}
					values.set(level, value);
				}
			}
		} catch (Exception e) {}
		return this;
	}
	
	/**
	 * Pads the list the same way as setValue, as a side effect. A level outside 0 to 19 returns ""
	 * without padding.
	 */
	public String getValue(final int level) {
		try {
			if (level >= 0) {
				int maxLevel = 20;
				if (level < maxLevel) {
					for (int x = (values.size()); x <= (level + 1); x++) {
						values.add("");
					}
					return values.get(level);
				}
			}
		} catch (Exception e) {}
		return "";
	}
	
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Any negative value is stored as -1.
	 */
	public LibraryEntry setPriority(final int priority) {
		this.priority = priority;
		if (priority < 0) this.priority = -1;
		return this;
	}
	
	/**
	 * Empty or null text means -1. Unparsable text leaves priority unchanged.
	 */
	public LibraryEntry setPriorityText(final String priority) {
		try {
			String value = priority;
			if (value == null) {
				value = "";
			}
			if (value.isEmpty()) value = "-1";
			setPriority(Integer.parseInt(value));
		} catch (Exception e) {}
		return this;
	}
	
	public boolean isNotFavorite() {
		return !favorite;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	public LibraryEntry setFavoriteText(final String value) {
		try {
			// Only the exact text "1" sets the flag. Anything else, including null, clears it.
			favorite = (value != null) && !value.isEmpty() && value.equals("1");
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setTags(String tags) {
		try {
			if (tags == null) {
				tags = "";
			}
			// Stored trimmed, with null stored as "".
			this.tags = tags.trim();
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setSource(String source) {
		try {
			if (source == null) {
				source = "";
			}
			this.source = source.trim();
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setCreatedAt(final long i) {
		this.createdAt = i;
		return this;
	}
	
	public long getStamp() {
		return stamp;
	}
	
	public LibraryEntry setStamp(final long stamp) {
		this.stamp = stamp;
		return this;
	}
	
	public LibraryEntry setCreatedAtText(final String i) {
		try {
			String value = i;
			if (value == null) {
				value = "";
			}
			// Empty or null text means 0. Unparsable text leaves the value unchanged.
			if (value.isEmpty()) value = "0";
			setCreatedAt(Long.parseLong(value));
		} catch (Exception e) {}
		return this;
	}
	
	public String getTags() {
		try {
			return tags.trim();
		} catch (Exception e) {}
		return "";
	}
	
	public long getCreatedAt() {
		return createdAt;
	}
	
	public String getSource() {
		try {
			return source.trim();
		} catch (Exception e) {}
		return "";
	}
	
	public LibraryEntry setStampText(final String i) {
		try {
			String value = i;
			if (value == null) {
				value = "";
			}
			if (value.isEmpty()) value = "0";
			setStamp(Long.parseLong(value));
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setNote(String note) {
		try {
			if (note == null) {
				note = "";
			}
			this.note = note.trim();
		} catch (Exception e) {}
		return this;
	}
	
	/**
	 * Empty text becomes -1, which never raises level but still lifts it to floor.
	 */
	public LibraryEntry raiseLevelText(final String level) {
		try {
			String value = level;
			if (value == null) {
				value = "";
			}
			if (value.isEmpty()) value = "-1";
			raiseLevel(Integer.parseInt(value));
		} catch (Exception e) {}
		return this;
	}
	
	/**
	 * Returns the deepest non-empty segment, passed through CategoryResolver.resolve only when
	 * isPrepared is set and the segment is non-empty.
	 */
	public String getLastValue(final boolean isPrepared) {
		try {
			List<String> values = new ArrayList<>(getValues());
			try {
				for (int x = values.size() - 1; x >= 0; --x) {
					if (values.get(x).isEmpty()) {
						values.remove(x);
					}
				}
			} catch (Exception e) {}
			if (values.size() > 0) {
				String entry = values.get((values.size()) - 1);
				if ((entry != null) && !entry.isEmpty() && isPrepared) {
					return CategoryResolver.resolve(entry);
				}
				return entry;
			}
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Counts the list as it stands, including any padding that getValue or setValue added since
	 * the last getValues.
	 */
	public int valueCount() {
		return values.size();
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public int getLevel() {
		return level;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public LibraryEntry setVisibleText(final String value) {
		try {
			visible = (value != null) && !value.isEmpty() && value.equals("1");
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setFloorText(final String floor) {
		try {
			String value = floor;
			if (value == null) {
				value = "";
			}
			if (value.isEmpty()) value = "-1";
			setFloor(Integer.parseInt(value));
		} catch (Exception e) {}
		return this;
	}
	
	/**
	 * Keeps only the non-empty source segments. entry must be non-null, otherwise the catch leaves
	 * this entry with its segments cleared.
	 */
	public LibraryEntry copyFrom(final LibraryEntry entry) {
		try {
			values.clear();
			for (int x = 0; x < entry.getValues().size(); x++) {
				if (!entry.getValues().get(x).isEmpty()) {
					values.add(entry.getValues().get(x));
				}
			}
			setFloor(entry.getFloor());
			// Uses raiseLevel, so a higher existing level here is kept.
			raiseLevel(entry.getLevel());
			setPriority(entry.getPriority());
			setFileSize(entry.getFileSize());
			setStamp(entry.getStamp());
			setCreatedAt(entry.getCreatedAt());
			setModifiedAt(entry.getModifiedAt());
			setTitle(entry.getTitle());
			setNote(entry.getNote());
			setTags(entry.getTags());
			setSource(entry.getSource());
			setVisible(entry.isVisible());
			setFavorite(entry.isFavorite());
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setVisible(boolean visible) {
		try {
			this.visible = visible;
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setFavorite(boolean favorite) {
		try {
			this.favorite = favorite;
		} catch (Exception e) {}
		return this;
	}
	
	/**
	 * With level 2 and floor 5, raiseLevel(3) sets level to 3 and then to 5. A lower argument
	 * never reduces level.
	 */
	public LibraryEntry raiseLevel(final int level) {
		if (this.level < level) {
			this.level = level;
		}
		if (this.level < floor) {
			this.level = floor;
		}
		return this;
	}
	
	/**
	 * Compacts the field in place and returns the live list, not a copy. Callers that change it
	 * change this entry.
	 */
	public List<String> getValues() {
		try {
			if (values != null) {
				for (int x = values.size() - 1; x >= 0; --x) {
					if (values.get(x).isEmpty()) {
						values.remove(x);
					}
				}
			}
		} catch (Exception e) {}
		return values;
	}
	
	public String getPath() {
		return getValue(0);
	}
	
	public String toKeyString() {
		return buildKey(toString());
	}
	
	/**
	 * [a, b] becomes [a, value], and an entry with no segments becomes [value].
	 */
	public boolean replaceLast(final String value) {
		try {
			List<String> values = new ArrayList<>(getValues());
			try {
				for (int x = values.size() - 1; x >= 0; --x) {
					if (values.get(x).isEmpty()) {
						values.remove(x);
					}
				}
			} catch (Exception e) {}
			// The copy was taken first, so clearing the field here does not lose the segments
			// being rebuilt.
			this.values.clear();
			if (values.size() > 0) {
				values.remove(values.size() - 1);
			}
			values.add(value);
			this.values.addAll(values);
			return true;
		} catch (Exception e) {}
		return false;
	}
	
	public LibraryEntry setModifiedAt(final long i) {
		this.modifiedAt = i;
		return this;
	}
	
	public LibraryEntry setModifiedAtText(final String i) {
		try {
			String value = i;
			if (value == null) {
				value = "";
			}
			if (value.isEmpty()) value = "0";
			setModifiedAt(Long.parseLong(value));
		} catch (Exception e) {}
		return this;
	}
	
	/**
	 * Computed from the decoded root on first use and not refreshed when segments change later. An
	 * empty result is computed again on the next call.
	 */
	public String getKey() {
		try {
			if (cachedKey.isEmpty()) {
				cachedKey = CategoryResolver.resolve(getPathDecoded(true));
			}
			return cachedKey;
		} catch(Exception e) {
			return cachedKey;
		}
	}
	
	public String getPathText() {
		return formatEntry(true);
	}
	
	public long getModifiedAt() {
		return modifiedAt;
	}
	
	public String getTitle() {
		try {
			return title.trim();
		} catch (Exception e) {}
		return "";
	}
	
	public LibraryEntry setFileSizeText(final String size) {
		try {
			String value = size;
			if (value == null) {
				value = "";
			}
			if (value.isEmpty()) value = "0";
			setFileSize(Long.parseLong(value));
		} catch (Exception e) {}
		return this;
	}
	
	public LibraryEntry setTitle(String title) {
		try {
			if (title == null) {
				title = "";
			}
			this.title = title.trim();
		} catch (Exception e) {}
		return this;
	}
	
	/**
	 * decode is passed as join's cutFiles, and join's decode is false, so the root is not
	 * normalized here.
	 */
	public String formatEntry(final boolean decode) {
		return joinTabbed(false, decode);
	}
	
	/**
	 * The first flag is join's decode and the second is cutFiles.
	 */
	public String joinTabbed(final boolean decode, final boolean cutFiles) {
		return join("\t", decode, cutFiles);
	}
	
	public String getNote() {
		try {
			return note.trim();
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Joins the compacted segments with separator. A segment under a PDF, TIFF or EPUB segment is
	 * always cut, and trailing image segments are cut only when cutFiles is set.
	 */
	public String join(final String separator, final boolean decode, final boolean cutFiles) {
		try {
			List<String> values = new ArrayList<>(getValues());
			try {
				for (int x = values.size() - 1; x >= 0; --x) {
					if (values.get(x).isEmpty()) {
						values.remove(x);
					}
				}
			} catch (Exception e) {}
			if (values.size() >= 2) {
				try {
					if (
						(FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.PDF)
						||
						(FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.TIFF)
						||
						(FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.EPUB)
					) {
						values.remove(values.size() - 1);
					}
				} catch (Exception e) {}
			}
			if (cutFiles) {
				if (values.size() >= 2) {
					try {
						if (FileFormat.detectFormat(values.get(values.size() - 1)) == FileFormat.IMAGE) {
							values.remove(values.size() - 1);
						}
					} catch (Exception e) {}
				}
				if (values.size() >= 2) {
					try {
						if (FileFormat.detectFormat(values.get(values.size() - 2)) == FileFormat.ZIP) {
							if (FileFormat.detectFormat(values.get(values.size() - 1)) == FileFormat.IMAGE) {
								values.remove(values.size() - 1);
							}
						}
					} catch (Exception e) {}
				}
			}
			if (values.size() > 0) {
				
				StringBuilder entry = new StringBuilder(values.get(0));
				
				if (entry.length() == 0) return entry.toString();
				
				// Only the root is normalized; nested segments are appended as stored.
				if (decode) {
					entry = new StringBuilder(FileUtils.normalize(entry.toString()));
				}
				
				for (int x = 1; x < values.size(); x++) {
					if (values.get(x).isEmpty()) break;
					entry.append(separator).append(values.get(x));
				}
				
				return entry.toString();
			}
		} catch (Exception e) {}
		return "";
	}
	
	// Names the viewers, dialogs and back ends use for the members above. In listings the
	// favorite flag marks a directory; a bookmark keeps the page count in fileSize.
	public String getFullPath() { return joinPath("/"); }
	public String getEntryPath() { return getPathText(); }
	/**
	 * The "#"-joined key from buildKey, built from this entry's serialized form.
	 */
	public String getId() { return toKeyString(); }
	public String getName() { return FileUtils.getFileName(getPath()); }
	public String getParentPath() { return FileUtils.getParentPath(getPath()); }
	public List<String> getParts() { return getValues(); }
	public List<String> getPathParts() { return getValues(); }
	public String getSourceRaw() { return getSource(); }
	public int getValueCount() { return valueCount(); }
	public boolean isDirectory() { return isFavorite(); }
	public LibraryEntry setFavoriteFlag(boolean favorite) { return setFavorite(favorite); }
	public LibraryEntry setFloorCount(int pages) { return setFileSize(pages); }

	public String getPlainPath() {
		return getPathDecoded(false);
	}
	
	/**
	 * Raises level to the new floor if it is lower. Lowering floor does not lower level.
	 */
	public LibraryEntry setFloor(final int floor) {
		this.floor = floor;
		if (level < floor) {
			level = floor;
		}
		return this;
	}
	
	/**
	 * Works on the root segment only. isPrepared first removes marks through FileUtils.stripMarks,
	 * then the result is normalized.
	 */
	public String getPathDecoded(final boolean isPrepared) {
		try {
			String path = getValue(0);
			if (isPrepared) {
				path = FileUtils.stripMarks(path);
			}
			return FileUtils.normalize(path);
		} catch (Exception e) {}
		return "";
	}
	
	public int getFloor() {
		return floor;
	}
	
	public LibraryEntry setFileSize(final long size) {
		this.fileSize = size;
		return this;
	}
	
	/**
	 * Discards fillFrom's result. On failure this entry's segments may already be cleared.
	 */
	public void parseInto(final String data) {
		try {
			LibraryEntry.fillFrom(this, data);
		} catch (Exception e) {}
	}
	
}
