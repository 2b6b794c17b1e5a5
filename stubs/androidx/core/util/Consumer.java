/*
 * Stand-in for androidx.core's Consumer (androidx.core is not served here): takes one value.
 */
package androidx.core.util;

public interface Consumer<T> {
    void accept(T t);
}
