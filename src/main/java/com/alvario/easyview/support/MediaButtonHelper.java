/*
 * Routes hardware media buttons and volume keys to one registered MediaKeyListener. start builds a
 * MediaSessionCompat for a DocumentKind owner, advertises transport actions in a paused state, and
 * briefly plays an AudioTrack; the session callback then forwards button presses to the listener.
 * All state (mode, session, keyListener, enabled) is static, so at most one session exists at a
 * time, and release tears it down only when called with the owning kind. onKeyEvent and
 * handleKeyDown serve key events the activity receives directly, through the same listener.
 */
package com.alvario.easyview.support;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.alvario.easyview.ezview.DocumentKind;

public class MediaButtonHelper {

    /**
     * Each method returns true when it consumed the key. False lets onMediaButtonEvent fall back
     * to default handling, or makes onKeyEvent return false.
     */
    public interface MediaKeyListener {
        boolean play();
        boolean next();
        boolean previous();
        boolean volumeUp();
        boolean volumeDown();
        boolean onPause();
    }

    /**
     * The DocumentKind that owns the current session; AUTO means no owner.
     */
    public static DocumentKind mode = DocumentKind.AUTO;
    private static MediaSessionCompat session = null;
    private static MediaKeyListener keyListener = null;
    private static boolean enabled = true;

    /**
     * Only the owning kind can release. For example, release(X) while mode is Y does nothing; a
     * matching call resets mode to AUTO and drops the session.
     */
    public static void release(DocumentKind m) {
        try {
            if (mode != m) return;
            mode = DocumentKind.AUTO;
            if (session != null) session.release();
            session = null;
        } catch (Exception e) {
        }
    }

    public static void start(Context context, DocumentKind m, MediaKeyListener listener) {
        try {
            // Sessions are set up only above API 21.
            if (Build.VERSION.SDK_INT <= 21) return;
            // release(mode) always matches the current owner, so any existing session is torn down
            // whoever owns it. release(m) then acts only when m is AUTO, with session already
            // null.
            release(mode);
            release(m);
            // Returning here leaves mode at AUTO and no session, so release calls from any other
            // kind stay no-ops.
            if (!ViewerHelper.proEnabled) return;
            if (!isEnabled()) return;
            mode = m;
            session = new MediaSessionCompat(context, context.getPackageName());
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            PlaybackStateCompat.Builder b = new PlaybackStateCompat.Builder();
            b.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            // The session reports paused at position 0 with speed 1.0.
            b.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f);
            PlaybackStateCompat state = b.build();
            session.setPlaybackState(state);
            session.setActive(true);
            // A null listener keeps whatever listener was set earlier.
            if (listener != null) MediaButtonHelper.setKeyListener(listener);
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                }

                @Override
                public void onPause() {
                    // The transport callbacks call the listener and ignore its return value, then
                    // always run the default handling.
                    if (MediaButtonHelper.keyListener != null) MediaButtonHelper.keyListener.onPause();
                    super.onPause();
                }

                @Override
                public void onPlay() {
                    if (MediaButtonHelper.keyListener != null) MediaButtonHelper.keyListener.play();
                    super.onPlay();
                }

                @Override
                public void onSkipToPrevious() {
                    if (MediaButtonHelper.keyListener != null) MediaButtonHelper.keyListener.previous();
                    super.onSkipToPrevious();
                }

                @Override
                public void onSkipToNext() {
                    if (MediaButtonHelper.keyListener != null) MediaButtonHelper.keyListener.next();
                    super.onSkipToNext();
                }

                @Override
                public boolean onMediaButtonEvent(final Intent mediaButtonIntent) {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                        KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (keyEvent == null) return super.onMediaButtonEvent(mediaButtonIntent);

                        int keyCode = keyEvent.getKeyCode();
                        int keyAction = keyEvent.getAction();
                        int repeatCount = keyEvent.getRepeatCount();
                        // Only the first down press is handled; key-up events and auto-repeats go
                        // straight to default handling.
                        if (repeatCount != 0 || keyAction != KeyEvent.ACTION_DOWN)
                            return super.onMediaButtonEvent(mediaButtonIntent);

                        // Codes not listed here, such as play-pause or stop, and presses the
                        // listener declines, break out to the default handling below.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                if (MediaButtonHelper.keyListener != null)
                                    if (MediaButtonHelper.keyListener.previous()) return true;
                                break;

                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                if (MediaButtonHelper.keyListener != null)
                                    if (MediaButtonHelper.keyListener.next()) return true;
                                break;

                            case KeyEvent.KEYCODE_VOLUME_UP:
                                if (MediaButtonHelper.keyListener != null)
                                    if (MediaButtonHelper.keyListener.volumeUp()) return true;
                                break;

                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                if (MediaButtonHelper.keyListener != null)
                                    if (MediaButtonHelper.keyListener.volumeDown()) return true;
                                break;

                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                if (MediaButtonHelper.keyListener != null)
                                    if (MediaButtonHelper.keyListener.play()) return true;
                                break;

                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                if (MediaButtonHelper.keyListener != null)
                                    if (MediaButtonHelper.keyListener.onPause()) return true;
                                break;
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            // Played after the callback is attached, so the session is already active and wired
            // when the audio briefly starts.
            playSilentTrack();

        } catch (Exception e) {
        }
    }

    // Briefly plays an audio track so the media session can receive media buttons
    private static void playSilentTrack() {
        AudioTrack track = null;
        try {
            // Uses 48 kHz stereo 16-bit streaming with the minimum buffer; it plays and stops at
            // once with no data written, and the track is released in finally even when
            // construction or play throws.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            track.play();
            track.stop();
        } catch (Exception e) {
        } finally {
            if (track != null) track.release();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Tries two codes in turn: the keyCode argument first, then the event's own key code, so a
     * caller passing a different code still matches the real key. The listener's result for the
     * first match is returned. The result is false when no listener is set or neither code
     * matches. Skip-forward and skip-backward map to next and previous here.
     */
    public static boolean onKeyEvent(int keyCode, KeyEvent keyEvent) {
        if (keyListener == null) return false;
        for (int i = 0; i < 2; i++) {
            if (i > 0) keyCode = keyEvent.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return keyListener.volumeUp();

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return keyListener.volumeDown();

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return keyListener.play();

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return keyListener.onPause();

                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return keyListener.next();

                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return keyListener.previous();
            }
        }
        return false;
    }

    public static boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        return onKeyEvent(keyCode, keyEvent);
    }

    public static void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    }

    /**
     * The same listener serves both the session callback and onKeyEvent.
     */
    public static void setKeyListener(MediaKeyListener listener) {
        keyListener = listener;
    }
}
