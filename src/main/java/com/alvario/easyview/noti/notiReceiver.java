package com.alvario.easyview.noti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvario.easyview.actViewText;

/**
 * Receives the read-aloud notification's TTS_START and TTS_STOP actions and hands them to the
 * running text viewer, whose onNewIntent acts on them.
 */
public class notiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) return;
        Intent forward = new Intent(context, actViewText.class);
        forward.setAction(intent.getAction());
        forward.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(forward);
    }
}
