// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;


public class ProjectileComponent {
    private static final ComponentType<EntityStore, ProjectileComponent> TYPE = new ComponentType<>(ProjectileComponent.class);

    public static ComponentType<EntityStore, ProjectileComponent> getComponentType() {
        return TYPE;
    }

    private final String projectileAssetName;

    public ProjectileComponent(String projectileAssetName) {
        this.projectileAssetName = projectileAssetName;
    }

    public String getProjectileAssetName() {
        return projectileAssetName;
    }
}
