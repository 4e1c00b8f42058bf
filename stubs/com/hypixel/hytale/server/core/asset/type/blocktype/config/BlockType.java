// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

/** A block type with its gathering drops. */
public class BlockType {
    private static final DefaultAssetMap<String, BlockType> ASSETS = new DefaultAssetMap<>();

    private final String id;
    private final BlockGathering gathering;

    public BlockType(String id, BlockGathering gathering) {
        this.id = id;
        this.gathering = gathering;
    }

    public static DefaultAssetMap<String, BlockType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public BlockGathering getGathering() {
        return gathering;
    }
}
