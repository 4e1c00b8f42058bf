// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;


public class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>(DeathComponent.class);

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    private final Damage deathInfo;

    public DeathComponent(Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public Damage getDeathInfo() {
        return deathInfo;
    }
}
