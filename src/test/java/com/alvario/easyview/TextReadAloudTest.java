/*
 * Checks read aloud from start to stop. Text to speech is started on a story and reported ready,
 * and a language is picked. The test confirms that the first spoken utterance is the page's first
 * line and that one notification is posted. The stop action is then sent the way the notification
 * would send it, and the test checks that speech shuts down, a toast confirms it and the audio
 * focus is given back.
 */
package com.alvario.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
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

public class TextReadAloudTest extends TextReaderSteps {
    @Test
    public void t6_readAloudSpeaksThePageAndStopsFromTheNotification() throws Exception {
        file("a.txt", story(300).getBytes("UTF-8"));
        actViewText a = open("a.txt");
        NotificationHelper.cancelAll(a); // its manager is static and would still be the previous test's
        // Starting creates a TextToSpeech, which the shadow records as its last instance.
        a.btnTTSClick(null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports init SUCCESS itself through the saved listener; that is what lets the
        // app go on to its language dialog.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        AlertDialog lang = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the language list is chosen, and speech starts from that choice.
        shadowOf(lang).clickOnItem(1);
        idle();
        assertEquals("Line 0 of the story. It goes on.", shadowOf(tts).getSpokenTextList().get(0));
        // Exactly one notification is posted while reading.
        assertEquals(1, shadowOf((NotificationManager) a.getSystemService("notification")).size());
        // An intent with action TTS_STOP reaches the activity through onNewIntent, as a tap on the
        // notification's stop would.
        a.onNewIntent(new Intent("TTS_STOP"));
        idle();
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals("Reading stopped.", ShadowToast.getTextOfLatestToast());
        // the audio focus taken for reading is given back
        assertNotNull(shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
    }
}
