// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

/** A crafting recipe with its primary output. */
public class CraftingRecipe {
    private final String id;
    private final MaterialQuantity primaryOutput;

    public CraftingRecipe(String id, MaterialQuantity primaryOutput) {
        this.id = id;
        this.primaryOutput = primaryOutput;
    }

    public String getId() {
        return id;
    }

    public MaterialQuantity getPrimaryOutput() {
        return primaryOutput;
    }
}
