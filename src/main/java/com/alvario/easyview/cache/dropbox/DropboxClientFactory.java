package com.alvario.easyview.cache.dropbox;

import android.content.Context;

import com.alvario.easyview.o.R;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import app.book.nav.FileUtils;
import q.a.a.m;

public class DropboxClientFactory {
    private static m client;

    public static m getClient(Context context) throws KeyStoreException, NoSuchAlgorithmException,
        NoSuchProviderException {
        if (client == null) {
            q.a.a.b0.b requestConfig = new q.a.a.b0.b(q.a.a.b0.b.f());
            m.b builder = m.e(FileUtils.getResString(context, R.string.app_name_eng));
            builder.b(requestConfig);
            client = builder.a();
        }
        return client;
    }
}
