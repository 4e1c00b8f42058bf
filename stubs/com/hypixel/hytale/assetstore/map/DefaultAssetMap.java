// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.assetstore.map;

import java.util.LinkedHashMap;
import java.util.Map;

/** Assets by id. */
public class DefaultAssetMap<K, V> {
    private final Map<K, V> assets = new LinkedHashMap<>();

    public Map<K, V> getAssetMap() {
        return assets;
    }

    public V getAsset(K key) {
        return assets.get(key);
    }
}
