/*
 * Adapts the shared database helper to this app's schema from DbContract, dropping outdated tables
 * on upgrade before the base class continues.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renvezo.database.BaseDatabaseHelper;
import com.renvezo.db.ContentOperations;

import java.util.HashSet;
import java.util.Set;

final class RadioboxDatabaseHelper extends BaseDatabaseHelper {
	public RadioboxDatabaseHelper(Context context, String databaseFile) {
		super(context, databaseFile);
	}

	@Override
	public final ContentOperations getDatabase() {
		return DbContract.getDatabase();
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// tables whose schema changed in older versions are dropped
		final Set<String> databasesToDrop = new HashSet<>();
		// The thresholds are cumulative: from version 11 or below both tables go, from 12 to 14
		// only country does.
		if (oldVersion <= 11)
			databasesToDrop.add("station");
		if (oldVersion <= 14)
			databasesToDrop.add("country");
		for (final String table : databasesToDrop) {
			dropTable(db, table);
		}
		super.onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrades reuse the upgrade path; with oldVersion above newVersion, a table is dropped
		// only when oldVersion is 14 or less.
		onUpgrade(db, oldVersion, newVersion);
	}
}
