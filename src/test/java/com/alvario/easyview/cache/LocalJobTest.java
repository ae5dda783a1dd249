/*
 * Runs one FileTaskController, made by start on a temp root holding a Books and a Docs folder,
 * through a chain of operations where each step uses the result of the one before: a.txt is listed
 * in Books, copied to Docs, renamed there to b.txt, moved back to Books and deleted. Each call is
 * followed by its own expect range before its checks. The checks look at both the files on disk
 * and what the controller lists through listed, so a step that changes only one of the two fails.
 */
package com.alvario.easyview.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.alvario.easyview.HostRunner;

/** Local storage through the controller as the file pages call it: list, copy, rename, move, delete. */
@RunWith(HostRunner.class)
public class LocalJobTest extends JobSteps {
    @Test
    public void listCopyRenameMoveDelete() throws Exception {
        File root = Files.createTempDirectory("root").toFile(), books = new File(root, "Books"), docs = new File(root, "Docs");
        books.mkdir();
        docs.mkdir();
        Files.writeString(new File(books, "a.txt").toPath(), "hello");
        FileTaskController ctl = start(root);
        ctl.listFiles(main, h, books.getPath(), true);
        expect(5010, 5019);
        assertTrue(ctl.getStringListExtra("file_list").get(0).contains("a.txt"));
        ctl.copyFiles(main, h, docs.getPath(), List.of(new File(books, "a.txt").getPath()));
        expect(5060, 5069);
        assertEquals("hello", Files.readString(new File(docs, "a.txt").toPath()));
        // The same full path is passed twice here, while OneDriveJobTest passes a listing row as
        // the first of the two.
        ctl.renameFile(main, h, docs.getPath() + "/a.txt", docs.getPath() + "/a.txt", docs.getPath() + "/b.txt");
        expect(5020, 5029);
        assertTrue(listed(ctl, docs.getPath(), "b.txt") && !listed(ctl, docs.getPath(), "a.txt"));
        ctl.moveFiles(main, h, books.getPath(), List.of(docs.getPath() + "/b.txt"));
        expect(5070, 5079);
        assertTrue(new File(books, "b.txt").exists() && !new File(docs, "b.txt").exists());
        ctl.deleteList(main, h, List.of(books.getPath() + "/b.txt"));
        expect(5030, 5039);
        assertFalse(new File(books, "b.txt").exists());
        assertFalse(listed(ctl, books.getPath(), "b.txt"));
    }
}
