// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player interacts with an entity or a block. */
public class PlayerInteractEvent {
    private final Ref<EntityStore> playerRef;
    private final Ref<EntityStore> targetEntity;
    private final Vector3i targetBlock;
    private boolean cancelled;

    public PlayerInteractEvent(Ref<EntityStore> playerRef, Ref<EntityStore> targetEntity, Vector3i targetBlock) {
        this.playerRef = playerRef;
        this.targetEntity = targetEntity;
        this.targetBlock = targetBlock;
    }

    public Ref<EntityStore> getPlayerRef() {
        return playerRef;
    }

    public Ref<EntityStore> getTargetEntity() {
        return targetEntity;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
