// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** A player's hotbar, tools, utility slot and storage. */
public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9);
    private final ItemContainer tools = new ItemContainer(4);
    private final ItemContainer utility = new ItemContainer(4);
    private final ItemContainer storage = new ItemContainer(36);
    private byte activeHotbarSlot = 0;
    private byte activeToolsSlot = -1;
    private byte activeUtilitySlot = -1;

    /** The active tools slot's stack if one is active, else the active hotbar slot's. */
    public ItemStack getItemInHand() {
        if (activeToolsSlot >= 0) return tools.getItemStack(activeToolsSlot);
        return activeHotbarSlot >= 0 ? hotbar.getItemStack(activeHotbarSlot) : null;
    }

    public ItemStack getUtilityItem() {
        return activeUtilitySlot >= 0 ? utility.getItemStack(activeUtilitySlot) : null;
    }

    public byte getActiveHotbarSlot() {
        return activeHotbarSlot;
    }

    public byte getActiveToolsSlot() {
        return activeToolsSlot;
    }

    public ItemContainer getHotbar() {
        return hotbar;
    }

    public ItemContainer getTools() {
        return tools;
    }

    public ItemContainer getStorage() {
        return storage;
    }

    public ItemContainer getCombinedHotbarFirst() {
        return new CombinedItemContainer(hotbar, storage);
    }
}
