// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import com.hypixel.hytale.server.core.io.PacketHandler;
import standin.Console;

public class MovementManager {
    private static final ComponentType<EntityStore, MovementManager> TYPE = new ComponentType<>(MovementManager.class);

    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    private final MovementSettings defaultSettings = new MovementSettings(5.5f);
    private final MovementSettings settings = new MovementSettings(5.5f);
    private final String owner;

    public MovementManager(String owner) {
        this.owner = owner;
    }

    public MovementSettings getDefaultSettings() {
        return defaultSettings;
    }

    public MovementSettings getSettings() {
        return settings;
    }

    /** Sends the live settings to the client. */
    public void update(PacketHandler handler) {
        // This stub ignores the handler and only logs baseSpeed; the real manager sends the
        // settings to the client through it.
        Console.print("[" + owner + "] movement: baseSpeed = " + settings.baseSpeed);
    }
}
