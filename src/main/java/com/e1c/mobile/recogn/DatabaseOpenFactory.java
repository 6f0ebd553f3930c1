package com.e1c.mobile.recogn;

import android.content.Context;

import com.e1c.mobile.DatabaseCallback;

/**
 * Open helper factory that requires a database name.
 */
public final class DatabaseOpenFactory implements x0.b_2 {
    public final Context context;

    /**
     * Creates the factory.
     *
     * @param context the context passed to the created open helpers
     */
    public DatabaseOpenFactory(final Context context) {
        this.context = context;
    }

    @Override
    public x0.c_2 b(final x0.a_2 configuration) {
        // Both fields are cast without checks; a value of another type throws ClassCastException.
        final String name = (String) configuration.d;
        final DatabaseCallback callback = (DatabaseCallback) configuration.e;
        m2.g_2.e(callback, "callback");
        // An empty name is rejected like null, before any open helper is created.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }

        return new y0.h(context, name, callback, true, true);
    }
}
