/*
 * Checks that the main screen, started on a temporary storage root holding one file and one
 * folder, shows both names as visible text somewhere in its window's view tree.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class MainScreenTest {
    /**
     * Searches the tree depth first. A TextView whose text matches answers with its own
     * visibility, and a group answers true as soon as any child does.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.isShown();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void theFilesTabListsTheStorageRoot() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        Files.writeString(new File(root, "hello.txt").toPath(), "hello");
        new File(root, "Books").mkdir();
        actMain main = Start.launch(root);
        View window = main.getWindow().getDecorView();
        assertTrue(shows(window, "hello.txt"));
        assertTrue(shows(window, "Books"));
    }
}
