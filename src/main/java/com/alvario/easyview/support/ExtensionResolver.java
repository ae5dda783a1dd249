/*
 * Converts between MIME types and file extensions using a key=value table decoded from a bundled
 * asset. The first lookup calls loadMaps, which reads the asset through readAsset, parses one
 * entry per line and builds a reverse map. Both maps are then cached on the instance. If the asset
 * cannot be read, the maps stay null and lookups return an empty string.
 */
package com.alvario.easyview.support;

import android.content.Context;

import java.io.InputStream;

import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.ShiftKey;
import app.book.nav.TextBuffer;

public class ExtensionResolver {
    private KeyValueStore extensionMap;
    private KeyValueStore typeNameMap;

    /**
     * Loads only when a map is missing; a failed read leaves both maps null, so the next lookup
     * tries again.
     */
    private void loadMaps(Context context) {
        if (this.extensionMap != null && this.typeNameMap != null) return;
        if (this.extensionMap != null) this.extensionMap = null;
        if (this.typeNameMap != null) this.typeNameMap = null;

        TextBuffer textBuffer1 = new TextBuffer();
        if (!readAsset(context, "han/type.ezm", textBuffer1)) return;

        // TextBuffer -> String
        String text1 = new String(textBuffer1.toCharArray(), 0, textBuffer1.size());

        this.extensionMap = new KeyValueStore();
        this.typeNameMap = new KeyValueStore();
        // Entries are split on newline and each key is split from its value at '='; keys are MIME
        // types and values are extensions, as getExtension uses them.
        this.extensionMap.load(text1.getBytes(), (byte) '\n', (byte) '=');
        // 역방향 맵 구성
        for (int i = 0; i < this.extensionMap.size(); i++) {
            this.typeNameMap.put(this.extensionMap.valueAt(i), this.extensionMap.keyAt(i));
        }
    }


    /**
     * Clears the buffer first, then reads the asset two bytes per char; it returns false on any
     * read error and true once the stream closes.
     */
    public static boolean readAsset(Context context, String filepath, TextBuffer buffer) {
        if (context == null || buffer == null) return false;
        InputStream is = null;

        try {
            buffer.clear();

            is = context.getAssets().open(filepath);
            // 2바이트씩 복호화하여 한 문자로 만든다
            byte[] pair = new byte[2];
            // Each byte of a pair is decoded with its own key and the pair is joined low byte
            // first, so decoded bytes 0x41 and 0x00 give char 65. A short read ends the loop, and
            // at most 16 Mi chars are read.
            for (int k = 0 ; k < 16 * 1024 * 1024 ; k++) {
                if (is.read(pair, 0, 2) < 2) break;
                pair[0] = FileUtils.decodeByte(pair[0], ShiftKey.smLeft);
                pair[1] = FileUtils.decodeByte(pair[1], ShiftKey.smRight);
                int ch = (pair[0] & 0xFF) + 256 * (pair[1] & 0xFF);
                buffer.appendChar((char)ch);
            }
        } catch (Exception e) {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e2) {
            }
            return false;
        }
        try {
            if (is != null) {
                is.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getExtension(Context context, String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) return "";
        loadMaps(context);
        if (this.extensionMap == null) return "";

        String ext = this.extensionMap.getString(mimeType);
        // When the table has no entry, Office Open XML MIME types are matched by substring; for
        // example, one containing ".sheet" gives ".xlsx".
        if (ext.isEmpty()) {
            if (mimeType.contains(".presentation")) ext = ".pptx";
            else if (mimeType.contains(".sheet")) ext = ".xlsx";
            else if (mimeType.contains(".document")) ext = ".docx";
        }
        return ext;
    }

    public String getTypeName(Context context, String extension) {
        if (extension == null || extension.isEmpty()) return "";
        loadMaps(context);
        if (this.typeNameMap == null) return "";
        return this.typeNameMap.getString(extension);
    }
}
