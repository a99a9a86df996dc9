/*
 * Opens the app's SQLite file at the schema version below and builds the tables and indexes that
 * the subclass's ContentOperations declares. Creation and upgrade run the same statements, and
 * they all use IF NOT EXISTS. An upgrade therefore adds new tables and indexes but leaves the
 * columns of existing tables as they are.
 */
package com.renvezo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvezo.db.ContentOperations;

/**
 * Creates the schema of {@link #getDatabase()}; an upgrade creates what is missing, so a table
 * dropped by a subclass's upgrade comes back empty.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older file is
     * opened.
     */
    public static final int DATABASE_VERSION = 15;

    public BaseDatabaseHelper(Context context, String databaseFile) {
        super(context, databaseFile, null, DATABASE_VERSION);
    }

    public abstract ContentOperations getDatabase();

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : getDatabase().getSchema())
            db.execSQL(statement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * A subclass's onUpgrade can call this before super.onUpgrade so that onCreate recreates the
     * table empty; IF EXISTS keeps a missing table from failing.
     */
    protected final void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }
}
