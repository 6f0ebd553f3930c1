/*
 * Builds SQLite open helpers that keep the database in the no-backup directory and allow data loss
 * on recovery. create takes only the name and the callback from the incoming configuration and
 * requires both. It then hands a rebuilt configuration to the framework factory.
 */
package com.e1c.mobile.recogn;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import com.e1c.mobile.DatabaseCallback;

import kotlin.jvm.internal.Intrinsics;

/**
 * Open helper factory that requires a database name.
 */
public final class DatabaseOpenFactory implements SupportSQLiteOpenHelper.Factory {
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
    public SupportSQLiteOpenHelper create(final SupportSQLiteOpenHelper.Configuration configuration) {
        final String name = (String) configuration.name;
        // The callback must be a DatabaseCallback or the cast throws ClassCastException; a null
        // callback fails the check that follows.
        final DatabaseCallback callback = (DatabaseCallback) configuration.callback;
        Intrinsics.checkNotNullParameter(callback, "callback");
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }

        return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(name).callback(callback).noBackupDirectory(true).allowDataLossOnRecovery(true).build());
    }
}
