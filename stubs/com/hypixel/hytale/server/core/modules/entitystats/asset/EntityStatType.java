// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/** A stat type (Health, Stamina, ...) with its base value. */
public class EntityStatType {
    private static final IndexedLookupTableAssetMap<String, EntityStatType> ASSETS = new IndexedLookupTableAssetMap<>();

    private final String id;
    private final float baseValue;

    public EntityStatType(String id, float baseValue) {
        this.id = id;
        this.baseValue = baseValue;
    }

    public static IndexedLookupTableAssetMap<String, EntityStatType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public float getBaseValue() {
        return baseValue;
    }
}
