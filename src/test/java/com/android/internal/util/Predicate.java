// The host's part: the framework's hidden Predicate that ACRA 4.9's IOUtils calls. Older Android
// versions shipped it; the SDK 35 framework that Robolectric runs no longer does.
package com.android.internal.util;

public interface Predicate<T> {
    /**
     * The single method callers invoke; it reports whether t passes.
     */
    boolean apply(T t);
}
