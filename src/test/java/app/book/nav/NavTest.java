package app.book.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import com.alvario.easyview.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class NavTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void recordsReadBack() {
		LibraryEntry e = new LibraryEntry().setValue(0, "/sdcard/book.zip").setValue(1, "p2.jpg")
				.setFloor(3).setFileSize(120).setTitle("Book").setFavorite(true).setNote("n");
		LibraryEntry r = LibraryEntry.parse(e.toString());
		assertEquals(Arrays.asList("/sdcard/book.zip", "p2.jpg"), r.getValues());
		assertEquals(3, r.getFloor());
		assertEquals(120, r.getFileSize());
		assertTrue(r.isDirectory());
		assertEquals(e.toString(), r.toString());

		String rec = "srv\u0001127.0.0.1\t1\t0\t127.0.0.1\t2121\tuser\tpass\t0\t1\tbooks\t";
		ServerProfile sp = ServerProfile.parse(rec);
		assertEquals(rec, sp.toString());
		assertEquals(ServerProfile.ProtocolType.FTP, sp.getProtocol());
		assertEquals(2121, sp.getPort());
		assertEquals("user|pass|books", sp.getUserId() + "|" + sp.getPassword() + "|" + sp.getInitPath());
		assertTrue(sp.isPassive());
		assertFalse(sp.isAnonymous());
		sp.setEncoding(4);
		assertEquals(StandardCharsets.ISO_8859_1, Charset.forName(sp.getEncodingName()));
		sp.setProtocol(ServerProfile.ProtocolType.SFTP);
		sp.clear();
		assertEquals(ServerProfile.ProtocolType.FTP, sp.getProtocol());
		assertEquals(21, sp.getPort());
	}

	@Test
	public void storesReadBack() throws Exception {
		KeyValueStore kv = new KeyValueStore();
		kv.put("b", "22");
		kv.put("a", "1");
		assertEquals("a=1;b=22;", new String(kv.toBytes((byte) ';', (byte) '=')));
		KeyValueStore back = new KeyValueStore();
		back.load("a=1;b=22".getBytes(), (byte) ';', (byte) '=');
		assertEquals("22", back.getString("b"));

		SettingsStore st = new SettingsStore();
		st.putValue("App", "Key.Back", "3");
		st.putProtected("@History", "/a.txt\n/b.txt");
		File f = new File(tmp.getRoot(), "ezview.ini");
		assertTrue(st.saveFile(ctx, f.getPath()));
		assertFalse(new String(Files.readAllBytes(f.toPath())).contains("/b.txt"));
		SettingsStore rd = new SettingsStore();
		assertTrue(rd.loadFile(f.getPath()));
		assertEquals(3, rd.getInt("App", "Key.Back", 0));
		assertArrayEquals(new String[] {"/a.txt", "/b.txt"}, rd.getSection("History"));
	}

	@Test
	public void folderSearch() throws Exception {
		File dir = tmp.newFolder("books");
		String text = "\uAC00\uB098\uB2E4 a Needle here";
		Files.write(new File(dir, "b2.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "b10.txt").toPath(), "nothing".getBytes());
		Files.write(new File(dir, "c.jpg").toPath(), "x".getBytes());
		TextBuffer t = new TextBuffer(text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, t.asString());
		t.replaceAll(0, "needle", "pin", true);
		assertEquals("\uAC00\uB098\uB2E4 a pin here", t.asString());

		FileSearch fs = new FileSearch();
		assertTrue(fs.searchFolderWithExtensions(ctx, dir.getPath(), ".txt"));
		List<String> names = new ArrayList<>();
		for (String s : fs.getResults()) names.add(LibraryEntry.parse(s).getName());
		Collections.sort(names);
		assertEquals(Arrays.asList("b10.txt", "b2.txt"), names);

		List<String> found = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch done = new CountDownLatch(1);
		FileSearch.setScope(SearchScope.CONTENTS);
		fs.startSearch(ctx, dir.getPath(), ".txt", ".txt", "needle", new FileSearch.SearchListener() {
			public void onFileFound(FileSearch s, String name) { }
			public void onResultsBatch(FileSearch s, List<String> batch) { found.addAll(batch); }
			public void onSearchFinished(FileSearch s) { done.countDown(); }
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(1, found.size());
		assertEquals("b2.txt", LibraryEntry.parse(found.get(0)).getName());
	}
}
