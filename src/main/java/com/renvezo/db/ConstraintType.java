/*
 * Constraint kinds, each carrying the SQL keyword that addConstraint writes in front of the column
 * list.
 */
package com.renvezo.db;

/**
 * Table constraints that {@link ContentOperations#addConstraint} declares.
 */
public enum ConstraintType {
    UNIQUE("UNIQUE"), PRIMARY_KEY("PRIMARY KEY");

    final String sql;

    ConstraintType(String sql) {
        this.sql = sql;
    }
}
