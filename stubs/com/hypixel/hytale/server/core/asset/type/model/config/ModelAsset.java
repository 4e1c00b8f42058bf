// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.asset.type.model.config;

/** A model asset (an NPC's looks). */
public class ModelAsset {
    private final String id;

    public ModelAsset(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
