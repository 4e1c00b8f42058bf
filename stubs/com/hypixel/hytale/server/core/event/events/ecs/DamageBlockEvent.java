// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

/** An entity deals mining damage to a block. */
public class DamageBlockEvent extends CancellableEcsEvent {
    private final BlockType blockType;
    private final ItemStack itemInHand;
    private float damage;

    public DamageBlockEvent(ItemStack itemInHand, BlockType blockType, float damage) {
        this.itemInHand = itemInHand;
        this.blockType = blockType;
        this.damage = damage;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }
}
