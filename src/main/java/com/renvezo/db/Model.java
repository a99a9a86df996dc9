package com.renvezo.db;

/**
 * Base of the app's models; each public instance field is a column of the model's table.
 */
public abstract class Model implements Entity {
}
