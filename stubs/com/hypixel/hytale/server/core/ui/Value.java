// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.ui;

/** A value set into a UI property. */
public class Value<T> {
    private final T value;

    private Value(T value) {
        this.value = value;
    }

    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
