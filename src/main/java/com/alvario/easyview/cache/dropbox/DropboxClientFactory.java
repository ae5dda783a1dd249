/*
 * Builds and caches one Dropbox request configuration, named by the app_name_eng string, choosing
 * its HTTP requestor on the first call.
 */
package com.alvario.easyview.cache.dropbox;

import android.content.Context;

import com.alvario.easyview.o.R;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import app.book.nav.FileUtils;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import local.dropbox.LocalDropboxRequestor;

public class DropboxClientFactory {
    /**
     * Set once and shared by every later call; later calls read neither their Context nor the
     * system property.
     */
    private static DbxRequestConfig client;

    public static DbxRequestConfig getClient(Context context) throws KeyStoreException, NoSuchAlgorithmException,
        NoSuchProviderException {
        if (client == null) {
            // The system property easyview.dropbox.dir puts the local replacement of Dropbox's servers
            // (stubs/) in place of the network.
            String localDir = System.getProperty("easyview.dropbox.dir");
            // Without the property, requests go through OkHttp's default client.
            HttpRequestor requestConfig = localDir != null ? new LocalDropboxRequestor(new java.io.File(localDir))
                : new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder(FileUtils.getResString(context, R.string.app_name_eng));
            builder.withHttpRequestor(requestConfig);
            client = builder.build();
        }
        return client;
    }
}
