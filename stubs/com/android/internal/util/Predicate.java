/*
 * Stand-in for the platform interface com.android.internal.util.Predicate, which Android dropped after
 * API 25 and which Fresco 0.9.0 (a served library) still links against. Only the one method Fresco calls.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
