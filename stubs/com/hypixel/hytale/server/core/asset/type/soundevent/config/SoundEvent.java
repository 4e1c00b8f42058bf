// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/** A sound event asset. */
public class SoundEvent {
    private static final IndexedLookupTableAssetMap<String, SoundEvent> ASSETS = new IndexedLookupTableAssetMap<>();

    private final String id;
    private final String file;

    public SoundEvent(String id, String file) {
        this.id = id;
        this.file = file;
    }

    public static IndexedLookupTableAssetMap<String, SoundEvent> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public String getFile() {
        return file;
    }
}
