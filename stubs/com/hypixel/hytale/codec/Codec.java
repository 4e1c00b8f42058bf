// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.codec;

/** Turns a value sent by the client into T. */
public interface Codec<T> {
    Codec<String> STRING = raw -> raw;

    T decode(String raw);
}
