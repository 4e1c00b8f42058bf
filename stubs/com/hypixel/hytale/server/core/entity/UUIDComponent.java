// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class UUIDComponent {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE = new ComponentType<>(UUIDComponent.class);

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
