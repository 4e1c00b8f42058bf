// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DeathSystems {
    /** Runs when an entity dies, that is when it gets a DeathComponent. */
    public abstract static class OnDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {
        @Override
        public ComponentType<EntityStore, DeathComponent> componentType() {
            return DeathComponent.getComponentType();
        }

        @Override
        public abstract Query<EntityStore> getQuery();

        @Override
        public abstract void onComponentAdded(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                              CommandBuffer<EntityStore> commandBuffer);
    }
}
