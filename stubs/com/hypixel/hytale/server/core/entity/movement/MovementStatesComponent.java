// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import com.hypixel.hytale.protocol.MovementStates;

public class MovementStatesComponent {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE = new ComponentType<>(MovementStatesComponent.class);

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    private final MovementStates movementStates = new MovementStates();

    public MovementStates getMovementStates() {
        return movementStates;
    }
}
