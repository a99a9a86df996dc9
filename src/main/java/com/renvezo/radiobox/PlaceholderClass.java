/*
 * Declares an empty final class with no members or behaviour.
 */
package com.renvezo.radiobox;

public final class PlaceholderClass {
}
