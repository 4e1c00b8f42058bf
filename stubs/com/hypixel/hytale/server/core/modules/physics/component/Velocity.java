// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;


public class Velocity {
    private static final ComponentType<EntityStore, Velocity> TYPE = new ComponentType<>(Velocity.class);

    public static ComponentType<EntityStore, Velocity> getComponentType() {
        return TYPE;
    }

    private double x;
    private double y;
    private double z;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
