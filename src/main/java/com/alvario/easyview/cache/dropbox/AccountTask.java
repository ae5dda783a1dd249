package com.alvario.easyview.cache.dropbox;

import app.task.BackgroundTask;

public class AccountTask extends BackgroundTask<Void, Void, q.a.a.g0.j.c> {

    private final q.a.a.g0.a client;
    private final AccountTaskCallback callback;
    private Exception error;

    public interface AccountTaskCallback {
        void onSuccess(q.a.a.g0.j.c result);

        void onError(Exception e);
    }

    AccountTask(q.a.a.g0.a client, AccountTaskCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected q.a.a.g0.j.c doInBackground(Void params) {
        try {
            return client.b().a();
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPrepare() {    /* do nothing. */ }

    @Override
    protected void onPostExecute(q.a.a.g0.j.c result) {
        try {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
        } catch (Exception ignore) { /* ignore. */ }
    }
}
