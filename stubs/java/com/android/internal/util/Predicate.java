// Stand-in for the framework's hidden com.android.internal.util.Predicate, which Fresco 1.3.0 loads and
// which the Android 15 runtime (Robolectric's host) no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
