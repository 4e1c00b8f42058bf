// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

/** An entity uses a block. */
public abstract class UseBlockEvent extends CancellableEcsEvent {
    private final BlockType blockType;

    protected UseBlockEvent(BlockType blockType) {
        this.blockType = blockType;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    /** After the use took place. */
    public static class Post extends UseBlockEvent {
        public Post(BlockType blockType) {
            super(blockType);
        }
    }
}
