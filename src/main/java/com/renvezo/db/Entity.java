package com.renvezo.db;

/**
 * A row of a table declared in {@link ContentOperations}: its public fields are the columns.
 */
public interface Entity {
}
