/*
 * Offers the same archive operations as the Commons Compress reader, but backed by zip4j. open
 * uses only the ms949 charset. If loadEntries meets a header flagged as UTF-8, it reopens the
 * whole archive in UTF-8 mode and rebuilds the list, with encodingMode recording the mode in use.
 * Extraction goes through zip4j's extractFile, while readInto and readBytes stream an entry into
 * memory with a 200 MiB limit and accept partial reads. Read methods reopen from archivePath when
 * opened is false and close after unexpected exceptions.
 */
package app.archive;

import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;

import app.book.nav.ByteBuilder;
import app.book.nav.CategoryResolver;
import app.book.nav.FileTypes;
import app.book.nav.FileUtils;

public class ZipZip4jArchive extends ArchiveSource {

	private ZipFile zipFile = null;
	/**
	 * Charset mode of the current open; loadEntries checks it so that it reopens in UTF-8 only
	 * once.
	 */
	private int encodingMode = 0;

	static class Zip4jEntry extends ArchiveEntry {
		FileHeader header;
	}

	public ZipZip4jArchive(String name, boolean makeList) throws Exception {
		setType(ArchiveType.ZIP);
		if (!this.open(name, makeList))
			throw new Exception("TEzZip_Zip4j.open error");
	}

	/**
	 * Stores the mode before closing, so that a nested reopen from loadEntries sees mode 1 already
	 * set. The charset is set after construction, using StandardCharsets from SDK level 19 on and
	 * Charset.forName below that.
	 */
	private boolean openWithEncoding(String name, boolean fileList, int encodingMode) {
		final int apiVersion = Build.VERSION.SDK_INT;
		try {
			this.encodingMode = encodingMode;
			close();
			if (fileList) reset();
			if (name.isEmpty()) name = archivePath;
			if (name.isEmpty()) {
				close();
				return false;
			}
			File file = new File(name);
			zipFile = new ZipFile(file);
			switch (encodingMode) {
				case 0:
					zipFile.setCharset(Charset.forName("ms949"));
					break;
				case 1:
					if (apiVersion >= 19)
						zipFile.setCharset(StandardCharsets.UTF_8);
					else
						zipFile.setCharset(Charset.forName("UTF-8"));
					break;
				case 2:
					if (apiVersion >= 19)
						zipFile.setCharset(StandardCharsets.UTF_16);
					else
						zipFile.setCharset(Charset.forName("UTF-16"));
					break;
			}
			archivePath = name;
			currentPath = name;
			opened = true;
			// With a list requested, loadEntries may itself call this method again in mode 1; its
			// result is then returned here.
			if (!fileList || loadEntries())
				return true;
		} catch (Exception e) {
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
	 * Exact findIndex lookup first, then, if matchFileNameOnly allows it, a case-insensitive match
	 * on the final file name alone.
	 */
	private FileHeader findEntry(String name) {
		if (items.size() <= 0)
			return null;
		int index = findIndex(items, name, true);
		if (index >= 0)
			return ((Zip4jEntry) items.get(index)).header;
		if (matchFileNameOnly()) {
			String l_name = FileUtils.getFileName(name);
			for (int i = 0; i < items.size(); i++) {
				if (FileUtils.getFileName(items.get(i).name).equalsIgnoreCase(l_name))
					return ((Zip4jEntry) items.get(i)).header;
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
		// Drops the zip4j reference after the base close resets shared state; the next read
		// reopens from archivePath.
		super.close();
		if (zipFile != null) {
			zipFile = null;
		}
	}

	@Override
	public long sizeOf(String name) {
		// Gives -1 when absent, otherwise the header's uncompressed size.
		AbstractFileHeader entry = findEntry(name);
		if (entry == null)
			return -1;
		return entry.getUncompressedSize();
	}

	@Override
	public boolean extract(String name, String entryName) {
		if (!opened) {
			if (!open(archivePath, true))
				return false;
		}
		try {
			final FileHeader entry = findEntry(entryName.toLowerCase());
			if (entry == null)
				return false;
			final File outFile = new File(name);
			if (outFile.exists() && outFile.length() == entry.getUncompressedSize()) {
				registerExtracted(name);
				return true;
			}
			final String sPath = FileUtils.getDirectory(name);
			final String sName = FileUtils.getFileName(name);
			zipFile.extractFile(entry, sPath, sName);
			long fileSize = FileUtils.getFileSize(name);
			if (fileSize <= 0) {
				registerExtracted(name);
				new File(name).delete();
				return false;
			}
			registerExtracted(name);
			return true;
		} catch (Exception e) {
			// Any exception closes the archive, so the next call reopens it.
			close();
		}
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
			final FileHeader entry = findEntry(entryName.toLowerCase());
			if (entry == null)
				return false;
			int fileSize = (int) entry.getUncompressedSize();
			if (fileSize <= 0 || fileSize > 200 * 1024 * 1024)
				return false;
			outBuilder.reserve(fileSize);
			pStream = zipFile.getInputStream(entry);
			if (pStream == null) {
				if (pStream != null) {
					try { pStream.close(); } catch (Exception e) { }
				}
				return false;
			}
			int total = 0;
			int len;
			int remaining = fileSize;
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
			if (total != fileSize) {
				if (total > 0) {
					outBuilder.size = total;
				} else {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			// falls through to close()
		} finally {
			if (pStream != null) {
				try { pStream.close(); } catch (Exception e) { }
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
			final FileHeader entry = findEntry(entryName.toLowerCase());
			if (entry == null)
				return null;
			int fileSize = (int) entry.getUncompressedSize();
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
	 * Only ms949 is tried here; UTF-8 names are handled by the reopen inside loadEntries.
	 */
	public boolean open(String fname, boolean makelist) {
		if (openWithEncoding(fname, makelist, 0))
			return true; // ms949
		return false;
	}

	/**
	 * Uses the same filters, sorted insertion and parallel names list as the Commons Compress
	 * reader, taking names from zip4j headers.
	 */
	public boolean loadEntries() {
		try {
			reset();
	
			if (!opened)
				return false;
	
			if (zipFile == null)
				return false;
	
			final List<FileHeader> headers = zipFile.getFileHeaders();
	
			if (headers == null)
				return false;
	
			String ignored = FileTypes.getIgnoredExtensions();
	
			for (FileHeader header: headers) {
	
				if (header.isDirectory())
					continue;
				if (!header.getFileName().contains("."))
					continue;
				String ext = FileUtils.getExtension(header.getFileName()).toLowerCase();
				if (ext.isEmpty() || ignored.contains(ext))
					continue;
				Zip4jEntry item = new Zip4jEntry();
				// The first UTF-8-flagged header, when not already in mode 1, abandons this pass
				// and returns the result of a full UTF-8 reopen, which rebuilds the list. In mode
				// 1 the loop simply continues.
				if (header.isFileNameUTF8Encoded()) {
					// names flagged as UTF-8: reopen the archive in UTF-8 mode
					if (encodingMode != 1)
						return openWithEncoding(archivePath, true, 1);
					item.name = header.getFileName().toLowerCase();
				} else
					item.name = header.getFileName().toLowerCase();
				if (item.name.contains("download") || item.name.contains("torrent"))
					continue;
				item.category = CategoryResolver.resolve(item.name);
				item.header = header;
				item.time = header.getLastModifiedTimeEpoch();
				// A negative index appends; otherwise the item and its name are inserted at the
				// same sorted index.
				int index = insertIndex(items, item);
				if (index < 0) {
					items.add(item);
					names.add(item.name);
				} else {
					items.add(index, item);
					names.add(index, item.name);
				}
			}
	
			return true;
		} catch (OutOfMemoryError e) {
			// falls through to close()
		} catch (Exception e) {
			// falls through to close()
		}
		close();
		return false;
	}

}
