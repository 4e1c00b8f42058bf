// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.codec;

/** A codec under a field key. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }
}
