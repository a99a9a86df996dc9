/*
 * Serves the app's SQLite database file radiobox.db through the shared operations object from
 * DbContract, and runs each batch of operations inside one transaction.
 */
package com.renvezo.radiobox;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvezo.db.BaseContentProvider;
import com.renvezo.db.ContentOperations;

import java.util.ArrayList;

public class ContentProvider extends BaseContentProvider {
    @Override
    public final ContentOperations getOperations() {
        return DbContract.getDatabase();
    }

    @Override
    public final SQLiteOpenHelper createOpenHelper() {
        return new RadioboxDatabaseHelper(getContext(), "radiobox.db");
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        // If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back the whole batch; otherwise all changes commit together.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();

            return results;
        } finally {
            db.endTransaction();
        }
    }
}
