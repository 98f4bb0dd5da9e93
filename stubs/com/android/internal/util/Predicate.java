// Stand-in for the platform's internal com.android.internal.util.Predicate, which the Android
// version the app is built against here (API 35) no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
