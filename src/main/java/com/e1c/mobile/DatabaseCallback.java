package com.e1c.mobile;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The caller's open helper callback; onCreate and onUpgrade are left to the caller.
 */
public abstract class DatabaseCallback extends SupportSQLiteOpenHelper.Callback {
    /**
     * Creates the callback.
     *
     * @param version the database schema version
     */
    public DatabaseCallback(final int version) {
        super(version);
    }
}
