/*
 * Fetches the current Dropbox account through a given client as a BackgroundTask and reports the
 * outcome to a callback. doInBackground stores any exception in error instead of throwing, and
 * onPostExecute reads that field to choose onError or onSuccess.
 */
package com.alvario.easyview.cache.dropbox;

import app.task.BackgroundTask;

public class AccountTask extends BackgroundTask<Void, Void, com.dropbox.core.v2.users.FullAccount> {

    private final com.dropbox.core.v2.DbxClientV2 client;
    private final AccountTaskCallback callback;
    private Exception error;

    public interface AccountTaskCallback {
        void onSuccess(com.dropbox.core.v2.users.FullAccount result);

        void onError(Exception e);
    }

    AccountTask(com.dropbox.core.v2.DbxClientV2 client, AccountTaskCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected com.dropbox.core.v2.users.FullAccount doInBackground(Void params) {
        try {
            return client.users().getCurrentAccount();
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPrepare() {    /* do nothing. */ }

    @Override
    protected void onPostExecute(com.dropbox.core.v2.users.FullAccount result) {
        try {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
        } catch (Exception ignore) { /* ignore. */ }
    }
}
