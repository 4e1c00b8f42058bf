// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.asset.type.item.config;

/** An item asset. */
public class Item {
    private final String id;
    private final double maxDurability;

    public Item(String id, double maxDurability) {
        this.id = id;
        this.maxDurability = maxDurability;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return "items." + id + ".name";
    }

    public double getMaxDurability() {
        return maxDurability;
    }
}
