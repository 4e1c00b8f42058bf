// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityStatsModule {
    private static final EntityStatsModule INSTANCE = new EntityStatsModule();
    private final ComponentType<EntityStore, EntityStatMap> statMapType = new ComponentType<>(EntityStatMap.class);

    public static EntityStatsModule get() {
        return INSTANCE;
    }

    public ComponentType<EntityStore, EntityStatMap> getEntityStatMapComponentType() {
        return statMapType;
    }
}
