/*
 * Holds two values of one type, fixed at construction; the class defines no equality or hashing of
 * its own.
 */
package ru.pelraro.util.bitmapfun.upgrade;

/**
 * Two values of one type, such as an old and a new cache key.
 */
public class Pair<T> {

    private final T first;
    private final T second;

    public Pair(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }
}
