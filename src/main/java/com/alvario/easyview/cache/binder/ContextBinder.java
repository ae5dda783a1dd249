/*
 * Abstract generic base implementing c whose constructor takes a Context but stores nothing.
 */
package com.alvario.easyview.cache.binder;

import android.content.Context;

import q.g.a.b.c;

public abstract class ContextBinder<T> implements c<T> {

    public ContextBinder(Context context) {}
}
