// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

/** An entity breaks a block. */
public class BreakBlockEvent extends CancellableEcsEvent {
    private final BlockType blockType;
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;

    public BreakBlockEvent(ItemStack itemInHand, Vector3i targetBlock, BlockType blockType) {
        this.blockType = blockType;
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
