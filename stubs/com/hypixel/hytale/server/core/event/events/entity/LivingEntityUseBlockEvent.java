// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A living entity uses a block (global event). */
public class LivingEntityUseBlockEvent {
    private final Ref<EntityStore> ref;
    private final String blockType;

    public LivingEntityUseBlockEvent(Ref<EntityStore> ref, String blockType) {
        this.ref = ref;
        this.blockType = blockType;
    }

    public Ref<EntityStore> getRef() {
        return ref;
    }

    public String getBlockType() {
        return blockType;
    }
}
