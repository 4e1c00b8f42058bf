// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import standin.Assets;

/** An immutable stack of one item, with its durability. */
public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, maxDurabilityOf(itemId));
    }

    private ItemStack(String itemId, int quantity, double durability) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
    }

    private static double maxDurabilityOf(String itemId) {
        Item item = Assets.item(itemId);
        return item == null ? 0 : item.getMaxDurability();
    }

    public String getItemId() {
        return itemId;
    }

    public Item getItem() {
        return Assets.item(itemId);
    }

    public int getQuantity() {
        return quantity;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurabilityOf(itemId);
    }

    public ItemStack withDurability(double durability) {
        return new ItemStack(itemId, quantity, Math.max(0, Math.min(durability, getMaxDurability())));
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, durability);
    }

    @Override
    public String toString() {
        return quantity + "x " + itemId + (getMaxDurability() > 0 ? " (durability " + durability + "/" + getMaxDurability() + ")" : "");
    }
}
