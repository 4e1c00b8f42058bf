// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

/** Numbered slots holding item stacks. */
public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    public ItemStack getItemStack(short slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    public ItemStack setItemStackForSlot(short slot, ItemStack stack) {
        ItemStack old = slots[slot];
        slots[slot] = stack;
        return old;
    }

    /** Puts the stack on a stack of the same item, else in the first empty slot; false if full. */
    public boolean addItemStack(ItemStack stack) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getItemId().equals(stack.getItemId()) && slots[i].getMaxDurability() <= 0) {
                slots[i] = slots[i].withQuantity(slots[i].getQuantity() + stack.getQuantity());
                return true;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = stack;
                return true;
            }
        }
        return false;
    }

    public List<ItemStack> getStacks() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : slots) if (s != null) out.add(s);
        return out;
    }
}
