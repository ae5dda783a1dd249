/*
 * Reads a ZIP archive through Commons Compress and exposes its file entries by lowercased name, so
 * they can be sized, extracted to disk or read into memory. open tries the ms949 name charset
 * first and falls back to UTF-8. When a list is requested, loadEntries builds the sorted items and
 * names lists that findEntry searches. The ZipFile handle, the opened flag and archivePath are
 * shared state: each read method reopens from archivePath when opened is false, and calls close
 * after an unexpected exception so that the next call reopens.
 */
package app.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import app.book.nav.ByteBuilder;
import app.book.nav.CategoryResolver;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;

public class ZipCompressArchive extends ArchiveSource {
	
	/**
	 * Pairs a list record with the library entry, which getInputStream later needs to open the
	 * entry's data.
	 */
	static class CompressEntry extends ArchiveEntry {
		ZipArchiveEntry entry;
	}
	
	/**
	 * Non-null only between a successful openWithEncoding and the next close.
	 */
	private ZipFile zipFile = null;

	public ZipCompressArchive(String name, boolean makeList) throws Exception {
		setType(ArchiveType.ZIP);
		if (!this.open(name, makeList))
			throw new Exception("TEzZip_Zip.open error");
	}

	/**
	 * Opens with the name charset chosen by encodingMode (0 ms949, 1 UTF-8, 2 UTF-16), then
	 * optionally loads the entry list. Any Exception or NoSuchMethodError closes and returns
	 * false. Any other Throwable closes and is rethrown, so a failed attempt leaves no handle
	 * open.
	 */
	private boolean openWithEncoding(String name, boolean fileList, final int encodingMode) {
		try {
			close();
			if (fileList) reset();
			// An empty name reuses the previous archivePath, which is how the read methods reopen
			// after a close.
			if (name.isEmpty()) name = archivePath;
			if (name.isEmpty()) {
				close();
				return false;
			}
			File file = new File(name);
			switch (encodingMode) {
				case 0:
					this.zipFile = new ZipFile(file, "ms949");
					break;
				case 1:
					// The false argument stops names being taken from Unicode extra fields, so
					// names come only from the raw bytes and the chosen charset.
					this.zipFile = new ZipFile(file, "UTF-8", false); // no Unicode extra fields
					break;
				case 2:
					this.zipFile = new ZipFile(file, "UTF-16", false); // no Unicode extra fields
					break;
			}
			archivePath = name;
			currentPath = name;
			opened = true;
			// Without a list the open succeeds at once. If loadEntries fails, control falls
			// through to close and false, which lets open try the next charset.
			if (!fileList || loadEntries())
				return true;
		} catch (Exception e) {
			close();
			return false;
		} catch (NoSuchMethodError e) {
			close();
			return false;
		} catch (Throwable t) {
			close();
			throw t;
		}
		close();
		return false;
	}

	/**
	 * Tries findIndex on the sorted list first. If that misses and matchFileNameOnly allows it,
	 * compares only final file names, so "a/b/Page.jpg" matches a stored "x/page.jpg". An empty
	 * list gives null.
	 */
	private ZipArchiveEntry findEntry(String name) {
		if (items.size() <= 0)
			return null;
		int index = findIndex(items, name, true);
		if (index >= 0)
			return ((CompressEntry) items.get(index)).entry;
		if (matchFileNameOnly()) {
			String l_name = FileUtils.getFileName(name);
			for (int i = 0; i < items.size(); i++) {
				if (FileUtils.getFileName(items.get(i).name).equalsIgnoreCase(l_name))
					return ((CompressEntry) items.get(i)).entry;
			}
		}
		return null;
	}

	@Override
	public void reset() {
		super.reset();
		items.clear();
	}

	@Override
	public void close() {
		super.close();
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (Exception e) {
			}
			zipFile = null;
		}
	}

	@Override
	public long sizeOf(String name) {
		ZipArchiveEntry entry = findEntry(name);
		if (entry == null)
			return -1;
		return entry.getSize();
	}

	@Override
	public boolean extract(String name, String entryName) {
		if (!opened) {
			if (!open(archivePath, true))
				return false;
		}
		BufferedOutputStream fos = null;
		InputStream pStream = null;
		boolean success = false;
		try {
			final ZipArchiveEntry entry = findEntry(entryName.toLowerCase());
			if (entry == null)
				return false;
			final File outFile = new File(name);
			if (outFile.exists() && outFile.length() == entry.getSize()) {
				registerExtracted(name);
				return true;
			}
			// Entries of unknown (negative) or zero size are refused, because the copy loop stops
			// on this declared size.
			int size = (int) entry.getSize();
			if (size <= 0)
				return false;
			fos = new BufferedOutputStream(new FileOutputStream(name));
			final byte[] DecompressionBuffer = new byte[131072];
			pStream = zipFile.getInputStream(entry);
			if (pStream == null) {
				if (pStream != null) {
					try {
						pStream.close();
					} catch (Exception e) {
					}
				}
				try {
					fos.close();
				} catch (Exception e) {
					close();
				}
				fos = null;
				return false;
			}
			int extracted = 0;
			int len;
			do {
				try {
					// A read error is treated like end of stream. For a size of 300000, full reads
					// of 131072, 131072 and 37856 bytes reach the size and stop the loop.
					len = pStream.read(DecompressionBuffer, 0, 131072);
					if (len > 0) fos.write(DecompressionBuffer, 0, len);
				} catch (Exception e) {
					len = 0;
				}
				if (len <= 0) break;
				extracted += len;
				if (extracted >= size) break;
			} while (true);
			fos.close();
			fos = null;
			// The file is registered even when fewer bytes than declared were written; in that
			// case the method returns false.
			registerExtracted(name);
			if (extracted == (int) size)
				success = true;
			return success;
		} catch (Exception e) {
			// falls through to close()
		} finally {
			if (pStream != null) {
				try {
					pStream.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					close();
					return false;
				}
			}
		}
		// Reached only after an exception: closing makes the next call reopen the archive.
		close();
		return false;
	}

	@Override
	public boolean readInto(ByteBuilder outBuilder, String entryName) {
		outBuilder.reset();
		if (!opened) {
			if (!open(archivePath, true))
				return false;
		}
		InputStream pStream = null;
		try {
			final ZipArchiveEntry entry = findEntry(entryName.toLowerCase());
			if (entry == null)
				return false;
			int fileSize = (int) entry.getSize();
			if (fileSize <= 0 || fileSize > 200 * 1024 * 1024) // max 200MB per entry
				return false;
			outBuilder.reserve(fileSize);
			pStream = zipFile.getInputStream(entry);
			if (pStream == null) {
				if (pStream != null) {
					try { pStream.close(); } catch (Exception e) {}
				}
				return false;
			}
			int total = 0;
			int len;
			int remaining = fileSize;
			// Each read asks only for the bytes still missing, so total can never pass fileSize.
			do {
				len = 0;
				try {
					len = pStream.read(outBuilder.data, total, remaining);
				} catch (Exception e) {
					len = 0;
				}
				if (len <= 0) break;
				total += len;
				remaining -= len;
			} while (total < fileSize);
			outBuilder.size = fileSize;
			// A short but nonempty read still succeeds with size trimmed to the bytes read. For
			// example, 1000 declared and 600 read gives size 600 and true; 0 read gives false.
			if (total != fileSize) {
				if (total > 0) {
					outBuilder.size = total; // partial read, outBuilder.data still has the data
				} else {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			// falls through to close()
		} finally {
			if (pStream != null) {
				try { pStream.close(); } catch (Exception e) {}
			}
		}
		close();
		return false;
	}

	@Override
	public byte[] readBytes(String entryName) {
		if (!opened) {
			if (!open(archivePath, true))
				return null;
		}
		InputStream pStream = null;
		try {
			final ZipArchiveEntry entry = findEntry(entryName.toLowerCase());
			if (entry == null)
				return null;
			int fileSize = (int) entry.getSize();
			if (fileSize <= 0 || fileSize > 200 * 1024 * 1024)
				return null;
			byte[] buf = new byte[fileSize];
			pStream = zipFile.getInputStream(entry);
			if (pStream == null) {
				if (pStream != null) {
					try {
						pStream.close();
					} catch (Exception e) {
					}
				}
				return null;
			}
			int total = 0;
			int len;
			int remaining = fileSize;
			do {
				len = 0;
				try {
					len = pStream.read(buf, total, remaining);
				} catch (Exception e) {
					len = 0;
				}
				if (len <= 0) break;
				total += len;
				remaining -= len;
			} while (total < fileSize);
			if (total == fileSize)
				return buf;
			if (total <= 0)
				return null;
			final byte[] result = new byte[total];
			System.arraycopy(buf, 0, result, 0, total);
			return result;
		} catch (Exception e) {
			// falls through to close()
		} finally {
			if (pStream != null) {
				try {
					pStream.close();
				} catch (Exception e) {
				}
			}
		}
		close();
		return null;
	}

	/**
	 * Tries ms949 and then UTF-8; mode 2 is not tried here. It fails only when both attempts fail.
	 */
	public boolean open(String fname, boolean makelist) {
		if (openWithEncoding(fname, makelist, 0))
			return true; // ms949
		if (openWithEncoding(fname, makelist, 1))
			return true; // encoding utf-8
		return false;
	}

	/**
	 * Rebuilds the list from the central directory. It skips directories, names without a dot,
	 * empty or ignored extensions, and lowercased names containing "download" or "torrent". Each
	 * item goes to its sorted position, and names is kept parallel to items, index for index.
	 */
	public boolean loadEntries() {
		try {
			reset();

			if (!opened)
				return false;

			if (zipFile == null)
				return false;

			final String encoding = zipFile.getEncoding();

			final Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();

			if (entries == null)
				return false;

			String ignored = FileTypes.getIgnoredExtensions();
			int cnt = 0;

			while (entries.hasMoreElements()) {

				ZipArchiveEntry entry;
				// A failing nextElement is counted and skipped. The 101st failure ends the scan
				// but keeps the entries gathered so far.
				try {
					entry = entries.nextElement();
					if (entry == null)
						break;
				} catch (Exception e) {
					// give up after too many unreadable entries
					if (++cnt > 100)
						break;
					continue;
				}
				if (entry.isDirectory())
					continue;
				// Raw bytes are decoded with the encoding used at open, unless the entry sets the
				// UTF-8 name flag.
				String name = new String(entry.getRawName(),
						entry.getGeneralPurposeBit().usesUTF8ForNames() ? "UTF-8" : encoding);
				if (!name.contains("."))
					continue;
				String ext = FileUtils.getExtension(name).toLowerCase();
				if (ext.isEmpty() || (!ignored.isEmpty() && ignored.contains(ext)))
					continue;
				CompressEntry item = new CompressEntry();
				item.name = name.toLowerCase();
				if (item.name.contains("download") || item.name.contains("torrent"))
					continue;
				item.category = CategoryResolver.resolve(item.name);
				item.entry = entry;
				// Negative times, used for an unknown time, are clamped to 0.
				item.time = Math.max(0, entry.getTime());
				// A negative index means the item belongs at the end.
				int index = insertIndex(items, item);
				if (index < 0) {
					items.add(item);
					names.add(item.name);
				} else {
					items.add(index, item);
					names.add(index, item.name);
				}

			} // while

			return true;
		} catch (Exception e) {
			// falls through to close()
		}
		close();
		return false;
	}

}
