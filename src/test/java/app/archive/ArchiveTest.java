/*
 * Builds small ZIP, tar and RAR books in a temporary folder and checks what ArchiveCache does with
 * them. It must list only the page images, in natural number order, extract and read entries by
 * name, and clear sourcePath on close. Every body comes from data, so check can compare what the
 * cache returns against data of the expected entry name. ZipCompressArchive is also run on its own
 * with MS949 names. rar4 is public and is reused by the viewer tests to build RAR books of images.
 */
package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.alvario.easyview.HostRunner;

import app.book.nav.ByteBuilder;

@RunWith(HostRunner.class)
public class ArchiveTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// Book pages in shuffled order, plus entries every listing must skip.
	static final String[] NAMES = {"p10.jpg", "p2.jpg", "readme", "thumbs.db", "download.jpg", "\uD45C\uC9C0.jpg"};

	/**
	 * Each body names its entry, so reading the wrong entry fails the byte comparison; "p10.jpg"
	 * gives "data of p10.jpg".
	 */
	static byte[] data(String name) { return ("data of " + name).getBytes(StandardCharsets.UTF_8); }

	File zip(String file, Charset names) throws Exception {
		File f = tmp.newFile(file);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f), names)) {
			for (String n : NAMES) { out.putNextEntry(new ZipEntry(n)); out.write(data(n)); out.closeEntry(); }
		}
		return f;
	}

	/** A RAR 4 archive with stored entries; MS-DOS names use '\' between folders. */
	File rar(String file, String... names) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// The body is keyed by the name with '/' separators, which is the form the listing is
		// expected to return for these backslash names.
		for (String n : names) entries.put(n, data(n.replace('\\', '/')));
		File f = tmp.newFile(file);
		Files.write(f.toPath(), rar4(entries));
		return f;
	}

	/** The bytes of a RAR 4 archive holding each body stored under its name. */
	public static byte[] rar4(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed seven-byte signature comes first, then the main header block with six zero
		// bytes, whose size field becomes 7 + 6 = 13.
		out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
		block(out, 0x73, 0, new byte[6]);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			byte[] name = e.getKey().getBytes(StandardCharsets.US_ASCII), body = e.getValue();
			CRC32 crc = new CRC32(); crc.update(body);
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			// The body length goes in twice as 4-byte little-endian values, then a zero byte and
			// the body's CRC32; the fixed fields, the name length and the ASCII name follow.
			le(h, body.length, 4); le(h, body.length, 4); h.write(0); le(h, crc.getValue(), 4);
			le(h, (40L << 25) | (1 << 21) | (1 << 16), 4); h.write(20); h.write(0x30); le(h, name.length, 2); le(h, 0x20, 4);
			h.write(name);
			block(out, 0x74, 0x8000, h.toByteArray());
			out.write(body);
		}
		block(out, 0x7B, 0x4000, new byte[0]);
		return out.toByteArray();
	}

	static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws Exception {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		// A block is a type byte, two flag bytes and a two-byte size that counts the whole block:
		// 7 fixed bytes plus rest.
		h.write(type); le(h, flags, 2); le(h, 7 + rest.length, 2); h.write(rest);
		CRC32 crc = new CRC32(); crc.update(h.toByteArray());
		// Only the low 16 bits of the CRC32 over type, flags, size and rest are written, ahead of
		// those bytes.
		le(out, crc.getValue(), 2); out.write(h.toByteArray());
	}

	/**
	 * Writes the n low bytes of v, least significant first, so le(out, 0x1234, 2) writes 0x34 then
	 * 0x12; each write keeps only the low 8 bits of the shifted value.
	 */
	static void le(ByteArrayOutputStream out, long v, int n) { for (int i = 0; i < n; i++) out.write((int) (v >> (8 * i))); }

	/** Lists the archive through the cache and checks order, skips, extraction and reads. */
	void check(String path, String folder, String... expected) throws Exception {
		ArchiveCache cache = new ArchiveCache();
		assertTrue(cache.loadArchive(path, true));
		List<String> entries = cache.listEntries();
		assertEquals(Arrays.asList(expected), entries);
		File out = new File(tmp.getRoot(), "x" + System.nanoTime() + ".jpg");
		// After natural ordering entries.get(1) is p10, so the extracted file must hold that
		// page's body under the archive's folder prefix.
		assertTrue(cache.cacheEntry(out.getPath(), entries.get(1)));
		assertArrayEquals(data(folder + "p10.jpg"), Files.readAllBytes(out.toPath()));
		String last = entries.get(entries.size() - 1);
		// Looking up the last entry upper-cased must still return its body, so reads do not depend
		// on letter case; "c/q1.png" is asked for as "C/Q1.PNG".
		assertArrayEquals(data(last), cache.readBytes(last.toUpperCase()));
		ByteBuilder bb = new ByteBuilder();
		assertTrue(cache.readEntry(bb, entries.get(0)));
		assertArrayEquals(data(folder + "p2.jpg"), Arrays.copyOf(bb.data, bb.size));
		assertTrue(cache.getLastModified(entries.get(0)) >= 0);
		cache.close();
		assertEquals("", cache.sourcePath);
	}

	@Test
	public void zipBothBackEnds() throws Exception {
		// The same book is written once with MS949 names and once with UTF-8 names, and both must
		// list the Korean entry under its real name.
		File cp949 = zip("cp949.cbz", Charset.forName("MS949"));
		check(cp949.getPath(), "", "p2.jpg", "p10.jpg", "\uD45C\uC9C0.jpg");
		check(zip("utf8.zip", StandardCharsets.UTF_8).getPath(), "", "p2.jpg", "p10.jpg", "\uD45C\uC9C0.jpg");
		ZipCompressArchive cc = new ZipCompressArchive(cp949.getPath(), true);
		assertEquals(Arrays.asList("p2.jpg", "p10.jpg", "\uD45C\uC9C0.jpg"), cc.names);
		assertArrayEquals(data("\uD45C\uC9C0.jpg"), cc.readBytes("\uD45C\uC9C0.jpg"));
		File out = new File(tmp.getRoot(), "cc.jpg");
		assertTrue(cc.extract(out.getPath(), "p10.jpg"));
		assertArrayEquals(data("p10.jpg"), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void tarAndRar() throws Exception {
		File tar = tmp.newFile("book.tar");
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
			for (String n : new String[] {"b/p10.jpg", "b/p2.jpg", "b/readme", "b/download.jpg"}) {
				TarArchiveEntry e = new TarArchiveEntry(n);
				e.setSize(data(n).length);
				out.putArchiveEntry(e); out.write(data(n)); out.closeArchiveEntry();
			}
		}
		// The tar listing keeps the b/ folder prefix and drops readme and download.jpg.
		check(tar.getPath(), "b/", "b/p2.jpg", "b/p10.jpg");
		File rar = rar("book.cbr", "c\\p10.jpg", "c\\p2.jpg", "c\\thumbs.db", "c\\q1.png");
		// The RAR names are written with '\' but listed with '/'; thumbs.db is dropped and q1.png
		// is kept.
		check(rar.getPath(), "c/", "c/p2.jpg", "c/p10.jpg", "c/q1.png");
	}
}
