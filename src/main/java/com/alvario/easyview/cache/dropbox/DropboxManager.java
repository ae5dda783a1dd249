/*
 * Manages a Dropbox link: starts OAuth, completes login by finding or receiving an access token,
 * builds the shared client from it and loads the account asynchronously. Tokens and the user id
 * live in the private ezview_dropbox preferences, under "access-token", "user-id" and each
 * account's email. setListener should come before completeLogin, since fetchAccount reports
 * CONNECT_ERROR without a listener. The shared transfer state supplies needsLogin, itemWait and
 * the key used to look up a stored token.
 */
package com.alvario.easyview.cache.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvario.easyview.cache.Operation;
import com.alvario.easyview.support.ViewerHelper;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collection;

public class DropboxManager {

    AccountTask.AccountTaskCallback listener;

    public void setListener(AccountTask.AccountTaskCallback listener) {
        this.listener = listener;
    }

    public static void startAuth(Context context, String appKey, Collection<String> permissions) {
        com.dropbox.core.android.Auth.startOAuth2Authentication(context, appKey);
    }

    public void clearCredentials(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("ezview_dropbox", Context.MODE_PRIVATE);
            // Writing null through putString removes the key, so the credential and user-id
            // entries are deleted.
            sp.edit().putString("credential", null).apply();
            sp.edit().putString("user-id", null).apply();
        } catch (Exception ignore) {}
    }

    public String getUserId(Context context) {
        String account_id = null;
        try {
            SharedPreferences sp = context.getSharedPreferences("ezview_dropbox", Context.MODE_PRIVATE);
            account_id = sp.getString("user-id", null);
        } catch (Exception ignore) {}
        return account_id;
    }

    public boolean isLinked(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ezview_dropbox", Context.MODE_PRIVATE);
        String accessToken = sp.getString("access-token", null);
        return (accessToken != null);
    }

    public boolean completeLogin(Context context, boolean isConnectNow) throws KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException {

        SharedPreferences prefs = context.getSharedPreferences("ezview_dropbox", Context.MODE_PRIVATE);
        String storedAccessToken = null;

        // When the transfer state asks for a fresh login, no stored token is looked up, which
        // forces the OAuth result below to be used; the flag is then cleared for later calls.
        if (!ViewerHelper.transferStateHolder().getTransferState().needsLogin) {
            try {
                // The token is looked up first under the current file sort's key, then under the
                // generic access-token entry.
                String key = ViewerHelper.transferStateHolder().getTransferState().getFileSort().getKey();
                storedAccessToken = prefs.getString(key, null);
            } catch (Exception ignore) {}
            if (storedAccessToken == null) {
                storedAccessToken = prefs.getString("access-token", null);
            }
        }
        ViewerHelper.transferStateHolder().getTransferState().needsLogin = false;

        if (storedAccessToken == null) {
            // A non-null token from the finished OAuth flow is saved as access-token before the
            // client is built from it.
            String accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                storeAccessToken(context, accessToken);
            }
        } else {
            storeAccessToken(context, storedAccessToken);
        }

        String userId = com.dropbox.core.android.Auth.getUid();
        String storedUserId = prefs.getString("user-id", null);
        if (userId != null && !userId.equals(storedUserId)) {
            prefs.edit().putString("user-id", userId).apply();
        }

        // itemWait is read and reset to 0 on every call; only a value of 1 leads to CONNECT_OK
        // below.
        int connectState = ViewerHelper.transferStateHolder().getTransferState().itemWait;
        ViewerHelper.transferStateHolder().getTransferState().itemWait = 0;

        boolean hasClient;
        try {
            hasClient = DropboxClientStore.getClient() != null;
        } catch (IllegalStateException e) {
            hasClient = false;
        }
        // Without a saved access-token or a built client the login counts as failed; the error is
        // announced only when isConnectNow is set.
        if (!isLinked(context) || !hasClient) {
            if (isConnectNow) {
                ViewerHelper.transferStateHolder().getTransferState().notifyOperation(Operation.CONNECT_ERROR);
            }
            return false;
        }

        if (connectState == 1 && isConnectNow) {
            ViewerHelper.transferStateHolder().getTransferState().notifyOperation(Operation.CONNECT_OK);
        }
        return true;
    }

    public void storeAccessToken(Context context, String accessToken) throws KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException {

        // init does nothing when a client already exists, so the client keeps its earlier token.
        DropboxClientStore.init(context, accessToken);

        // アカウント情報を呼び出す。
        try {
            com.dropbox.core.v2.DbxClientV2 client = DropboxClientStore.getClient();
            // This account call runs synchronously on the calling thread; a failure only skips
            // saving the token under the account email, and fetchAccount still runs.
            com.dropbox.core.v2.users.FullAccount account = client.users().getCurrentAccount();
            SharedPreferences preferences = context.getSharedPreferences("ezview_dropbox", Context.MODE_PRIVATE);
            preferences.edit().putString(account.getEmail(), accessToken).apply();
        } catch (Exception ignore) {}

        fetchAccount(context);
    }

    public void fetchAccount(Context context) {
        if (listener == null) {
            ViewerHelper.transferStateHolder().getTransferState().notifyOperation(Operation.CONNECT_ERROR);
            return;
        }
        try {
            // getClient throws when no client exists, which ends here as CONNECT_ERROR.
            AccountTask task = new AccountTask(DropboxClientStore.getClient(), listener);
            task.execute();
        } catch (Exception ignore) {
            ViewerHelper.transferStateHolder().getTransferState().notifyOperation(Operation.CONNECT_ERROR);
        }
    }
}
