/*
 * The clause names, which addTable and addConstraint write as they are after ON CONFLICT.
 */
package com.renvezo.db;

/**
 * SQLite conflict clauses.
 */
public enum OnConflict {
    ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
}
