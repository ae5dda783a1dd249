/*
 * Wraps the Android TextToSpeech engine for one listener, tracking readiness, a speaking flag and
 * optional audio focus. The constructor starts the engine asynchronously, but the player only
 * becomes ready when setLanguageTag or setLocale succeeds, so a language must be set before speak,
 * setPitch or setSpeechRate have any effect. Engine progress callbacks update the speaking flag
 * and, on completion, hand the spoken text and a pause length to the listener. On API 26 and
 * later, requestAudioFocus registers a focus request whose loss events reach the listener only
 * while focus is managed; stop and shutdown release it.
 */
package app.book.nav;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class TextToSpeechPlayer {

    /**
     * Pause length in milliseconds handed to the listener after an utterance; static, so every
     * player shares it.
     */
    private static int defaultDelay = 300;
    /**
     * Also static, so a speak on one instance changes the delay the next completion callback on
     * any instance reports.
     */
    private static int currentDelay = defaultDelay;

    public static int getDefaultDelay() {
        return defaultDelay;
    }

    public interface Listener {
        public void onSpeechDone(String text, int delay);
        public void onPause();
        public void onStop();
        public void onReady(boolean isFromSettings);
        public void onFail();
    }

    private AudioManager audioManager = null;
    private TextToSpeech tts = null;
    private String utteranceId = "";
    private int pitch = -1;
    private int speechRate = -1;
    private boolean ready = false;
    private boolean speaking = false;
    private String currentText = "";
    private Listener listener = null;
    private boolean focusRequested = false;
    private boolean focusManaged = false;
    private Object focusRequest = null;

    /**
     * Clamps to 0..2000 ms, for example -5 becomes 0 and 2500 becomes 2000.
     */
    public static void setDefaultDelay(int delay) {
        if (delay < 0) {
            delay = 0;
        }
        if (delay > 2000) {
            delay = 2000;
        }
        defaultDelay = delay;
    }

    public TextToSpeechPlayer(Context context, String lang, Listener listener) {
        this.listener = listener;
        initTts(context, lang);
    }

    private void onSpeakingState(boolean speaking) {
        this.speaking = speaking;
    }

    /**
     * Flags are reset even when no request was made or releasing it throws, so a later
     * requestAudioFocus always builds a new request.
     */
    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioManager != null
                && focusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            } catch (Exception e) {
            }
        }
        focusRequest = null;
        focusRequested = false;
    }

    private void initTts(Context context, String lang) {
        try {
            currentText = "";
            // One id is reused for every utterance from this player.
            utteranceId = context.hashCode() + "-" + context.getPackageName();
            // Initialisation finishes later in onInit; any exception here leaves tts null, which
            // isReady and isSpeaking treat as not ready and not speaking.
            tts = new TextToSpeech(context, status -> onInit(status));
            tts.setOnUtteranceProgressListener( new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    onSpeakingState(false);
                    if (TextToSpeechPlayer.this.listener != null) {
                        TextToSpeechPlayer.this.listener.onSpeechDone(TextToSpeechPlayer.this.currentText, currentDelay);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    onSpeakingState(false);
                }

                @Override
                public void onStart(String utteranceId) {
                    onSpeakingState(true);
                }
            } );
        } catch (Exception e) {}
    }

    /**
     * A successful init does not mark the player ready; that waits for a language to be set.
     */
    private void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            setReady(false);
            if (listener != null) {
                listener.onFail();
            }
        }
    }

    /**
     * Any focus change clears the requested flag so the next requestAudioFocus registers again.
     */
    private void onAudioFocusChange(int focusChange) {
        this.focusRequested = false;
        if (this.focusManaged == false) return;
        // A transient loss asks the listener to pause and a permanent loss asks it to stop, each
        // only while speaking; other changes are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isSpeaking()) {
                    if (listener != null) {
                        listener.onPause();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isSpeaking()) {
                    if (listener != null) {
                        listener.onStop();
                    }
                }
                break;
        }
    }

    /**
     * The text and delay are recorded before the blocked and ready checks, so they change even
     * when nothing is spoken.
     */
    private void speakInternal(String text, int mode) {
        currentDelay = getDefaultDelay();
        currentText = text;
        // Text of zero length gets no pause after it.
        if (TextUtils.textLength(text) <= 0) {
            currentDelay = 0;
        }
        text = TextUtils.cleanText(text).trim();
        if (TextUtils.isBlocked()) {
            return;
        }
        if (!isReady()) {
            return;
        }
        try {
            // Set before the engine call so isSpeaking reports true at once, before onStart
            // arrives; a throw resets it.
            speaking = true;
            tts.speak(text, mode, null, utteranceId);
        } catch (Exception e) {
            speaking = false;
        }
    }

    /**
     * Clears the engine reference even if stopping throws, after which isReady and isSpeaking both
     * report false.
     */
    public void shutdown() {
        speaking = false;
        abandonAudioFocus();
        if (tts == null) {
            return;
        }
        try {
            tts.stop();
            tts.shutdown();
            tts = null;
        } catch (Exception e) {
        }
        tts = null;
    }

    public boolean isReady() {
        if (tts == null) {
            ready = false;
        }
        return ready;
    }

    public boolean isSpeaking() {
        if (tts == null) {
            speaking = false;
            return false;
        }
        return speaking;
    }

    /**
     * Always returns true; below API 26 it does nothing, and a repeat call while a request is
     * outstanding returns without registering again.
     */
    public boolean requestAudioFocus(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                if (focusRequested) {
                    return true;
                }
                focusRequested = true;
                AudioAttributes attr = new AudioAttributes.Builder().setUsage(
                        AudioAttributes.USAGE_MEDIA).setContentType(
                        AudioAttributes.CONTENT_TYPE_SPEECH).build();
                AudioManager.OnAudioFocusChangeListener afChangeListener =
                        focusChange -> onAudioFocusChange(focusChange);
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                        attr).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(
                        afChangeListener).build();
                // The request is kept so abandonAudioFocus can release the same object.
                audioManager.requestAudioFocus(focusRequest);
                this.focusRequest = focusRequest;
            } catch (Exception e) {
                focusRequested = false;
                return true;
            }
        }
        return true;
    }

    /**
     * The player can never be marked ready without an engine, and marking it not ready also clears
     * the speaking flag.
     */
    public void setReady(boolean value) {
        if (tts == null) {
            value = false;
        }
        this.ready = value;
        if (value == false) {
            speaking = false;
        }
    }

    /**
     * The tag is lowercased and seven short codes map to fixed locales, for example "ZH" gives
     * simplified Chinese. Other tags go through forLanguageTag, so "pt-BR" becomes "pt-br"; an
     * empty tag uses the default locale.
     */
    public boolean setLanguageTag(String languageTag, boolean isFromSettings) {
        Locale locale = null;
        try {
            String shortTag = languageTag.toLowerCase();
            if (!shortTag.isEmpty()) {
                switch (shortTag) {
                    case "ko":
                        locale = Locale.KOREAN;
                        break;
                    case "en":
                        locale = Locale.ENGLISH;
                        break;
                    case "fr":
                        locale = Locale.FRENCH;
                        break;
                    case "de":
                        locale = Locale.GERMAN;
                        break;
                    case "ja":
                        locale = Locale.JAPANESE;
                        break;
                    case "it":
                        locale = Locale.ITALIAN;
                        break;
                    case "zh":
                        locale = Locale.SIMPLIFIED_CHINESE;
                        break;
                    default:
                        // forLanguageTag exists only from API 21, so older devices fall through to
                        // the default locale below.
                        if (Build.VERSION.SDK_INT >= 21) {
                            locale = Locale.forLanguageTag(shortTag);
                        }
                        break;
                }
            } else {
                locale = Locale.getDefault();
            }
        } catch (Exception e) {
        }
        // Also covers a null tag, whose toLowerCase call throws and is swallowed above.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return setLocale(locale, isFromSettings);
    }

    /**
     * Status is set to -90 on entry and reset to 0 only on success. Only LANG_MISSING_DATA counts
     * as a refused language; any other engine result marks the player ready and notifies the
     * listener.
     */
    public boolean setLocale(Locale locale, boolean isFromSettings) {
        try {
            StatusHolder.setStatus(-90);
            if (locale == null) {
                locale = Locale.getDefault();
            }
            int langError = tts.setLanguage(locale);
            if (langError != TextToSpeech.LANG_MISSING_DATA) {
                StatusHolder.setStatus(0);
                setReady(true);
                if (listener != null) {
                    listener.onReady(isFromSettings);
                }
                return true;
            } else {
                StatusHolder.setStatus(-90);
            }
        } catch (Exception e) {}
        // Reached on missing data or any exception, including a null engine: the player becomes
        // not ready, speech stops and the listener is told it failed.
        try {
            setReady(false);
            if (tts != null) {
                onSpeakingState(false);
                tts.stop();
            }
            if (listener != null) {
                listener.onFail();
            }
        } catch (Exception e) {}
        return false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Takes a percentage: 50..200 maps to 0.5..2.0, for example 150 gives 1.5. Values outside the
     * range are ignored rather than clamped, as are calls before the player is ready.
     */
    public void setPitch(int pitch) {
        if (!isReady()) {
            return;
        }
        if (tts == null) {
            return;
        }
        if (pitch < 50) {
            return;
        }
        if (pitch > 200) {
            return;
        }
        // Skips repeating the current value; the initial -1 ensures the first valid call always
        // reaches the engine.
        if (this.pitch == pitch) {
            return;
        }
        this.pitch = pitch;
        float fPitch = pitch / 100.0f;
        try {
            tts.setPitch(fPitch);
        } catch (Exception e) {}
    }

    /**
     * Same scheme as setPitch with a wider range, 50..500 giving 0.5..5.0, for example 250 gives
     * 2.5.
     */
    public void setSpeechRate(int rate) {
        if (!isReady()) {
            return;
        }
        if (tts == null) {
            return;
        }
        if (rate < 50) {
            return;
        }
        if (rate > 500) {
            return;
        }
        if (this.speechRate == rate) {
            return;
        }
        this.speechRate = rate;
        float fRate = rate / 100.0f;
        try {
            tts.setSpeechRate(fRate);
        } catch (Exception e) {}
    }

    /**
     * When false, focus changes still clear the requested flag but are not forwarded to the
     * listener.
     */
    public void setFocusManaged(boolean managed) {
        this.focusManaged = managed;
    }

    /**
     * QUEUE_FLUSH drops anything still queued, so each call replaces the current utterance.
     */
    public void speak(String text) {
        speakInternal(text, TextToSpeech.QUEUE_FLUSH);
    }

    /**
     * Unlike shutdown, the engine is kept and readiness is unchanged, so speak works again
     * straight away.
     */
    public void stop() {
        speaking = false;
        abandonAudioFocus();
        if (tts == null) {
            return;
        }
        try {
            tts.stop();
        } catch (Exception e) {
        }
    }

}
