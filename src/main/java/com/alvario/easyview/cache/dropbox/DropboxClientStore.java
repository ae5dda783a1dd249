/*
 * Holds one process-wide Dropbox client, created by init from an access token and read by
 * getClient.
 */
package com.alvario.easyview.cache.dropbox;

import android.content.Context;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class DropboxClientStore {

    private static com.dropbox.core.v2.DbxClientV2 client;

    public static void reset() {
        try {
            client = null;
        } catch (Exception ignore) { /* ignore */ }
    }

    public static com.dropbox.core.v2.DbxClientV2 getClient() {

        if (client == null) {
            // Callers that only probe for a client must catch this, as completeLogin does.
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(Context context, String access) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // A client that already exists is kept, so a new token only takes effect after reset.
        if (client == null) {
            client = new com.dropbox.core.v2.DbxClientV2(DropboxClientFactory.getClient(context), access);
        }
    }
}
