// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.assetstore.event;

/** Fired, keyed by the asset class, once assets of that class are loaded. */
public class LoadedAssetsEvent<K, V, M> {
    private final M assetMap;

    public LoadedAssetsEvent(M assetMap) {
        this.assetMap = assetMap;
    }

    public M getAssetMap() {
        return assetMap;
    }
}
