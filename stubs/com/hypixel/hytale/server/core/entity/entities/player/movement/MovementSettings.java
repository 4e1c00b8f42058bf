// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

public class MovementSettings {
    public float baseSpeed;

    public MovementSettings(float baseSpeed) {
        this.baseSpeed = baseSpeed;
    }
}
