// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

/** Indices of the built-in stat types. */
public class DefaultEntityStatTypes {
    public static int getHealth() {
        return EntityStatType.getAssetMap().getIndex("Health");
    }

    public static int getStamina() {
        return EntityStatType.getAssetMap().getIndex("Stamina");
    }
}
