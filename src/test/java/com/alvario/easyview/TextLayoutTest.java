package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.noti.NotificationHelper;
import com.alvario.easyview.o.R;
import com.alvario.easyview.support.ViewerHelper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class TextLayoutTest extends TextReaderSteps {
    @Test
    public void t3_lineSpacingAndColourPresetRelayout() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        TEzViewText v = view(a);
        int lines = v.getPageLine();
        a.btnTextViewOptionClick(null);
        idle();
        a.btnOptLineIncClick(null);
        idle();
        assertTrue(v.getPageLine() < lines);
        a.btnOptLineDecClick(null); // settings are static: the link test taps by position
        a.btnOptColor_WhiteClick(null);
        a.onViewOptionCloseClick(null);
        idle();
        assertNotEquals(v.getBackColor(), "#FF000000");
        Start.shot(a, new File("target/text-white.png"));
    }
}
