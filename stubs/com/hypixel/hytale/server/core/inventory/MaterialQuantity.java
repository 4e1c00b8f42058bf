// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.inventory;

/** An item id and a quantity, as recipes name them. */
public class MaterialQuantity {
    private final String itemId;
    private final int quantity;

    public MaterialQuantity(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public ItemStack toItemStack() {
        return itemId == null ? null : new ItemStack(itemId, quantity);
    }
}
