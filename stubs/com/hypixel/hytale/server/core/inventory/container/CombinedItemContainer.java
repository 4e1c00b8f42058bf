// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** Several containers seen as one, filled in order. */
public class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] parts;

    public CombinedItemContainer(ItemContainer... parts) {
        super(0);
        this.parts = parts;
    }

    @Override
    public boolean addItemStack(ItemStack stack) {
        for (ItemContainer part : parts) {
            if (part.addItemStack(stack)) return true;
        }
        return false;
    }
}
