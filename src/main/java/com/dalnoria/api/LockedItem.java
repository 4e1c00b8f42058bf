package com.dalnoria.api;

/**
 * An item or block id that a skill locks until the player reaches the given level in it.
 */
public class LockedItem {
    private String itemId;
    private int level;

    public LockedItem(String itemId, int level) {
        this.itemId = itemId;
        this.level = level;
    }

    public String getItemId() {
        return itemId;
    }

    public int getLevel() {
        return level;
    }
}
