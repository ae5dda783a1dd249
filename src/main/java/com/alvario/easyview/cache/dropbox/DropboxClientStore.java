package com.alvario.easyview.cache.dropbox;

import android.content.Context;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class DropboxClientStore {

    private static q.a.a.g0.a client;

    public static void reset() {
        try {
            client = null;
        } catch (Exception ignore) { /* ignore */ }
    }

    public static q.a.a.g0.a getClient() {

        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(Context context, String access) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (client == null) {
            client = new q.a.a.g0.a(DropboxClientFactory.getClient(context), access);
        }
    }
}
