// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Assets by id, each also under a dense numeric index. */
public class IndexedLookupTableAssetMap<K, V> {
    private final List<V> byIndex = new ArrayList<>();
    private final Map<K, Integer> indices = new HashMap<>();

    public int add(K key, V asset) {
        indices.put(key, byIndex.size());
        byIndex.add(asset);
        return byIndex.size() - 1;
    }

    public int getIndex(K key) {
        return indices.getOrDefault(key, Integer.MIN_VALUE);
    }

    public int getNextIndex() {
        return byIndex.size();
    }

    public V getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }
}
