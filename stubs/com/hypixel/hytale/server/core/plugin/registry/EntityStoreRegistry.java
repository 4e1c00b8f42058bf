// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Registers systems into the world's entity store. */
public class EntityStoreRegistry {
    public void registerSystem(ISystem<EntityStore> system) {
        Universe.get().getWorld().getEntityStore().getStore().registerSystem(system);
    }
}
