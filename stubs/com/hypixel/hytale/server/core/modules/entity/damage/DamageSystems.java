// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.event.KillFeedEvent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DamageSystems {
    /** Lowers Health by the damage; at 0 the entity gets its DeathComponent. */
    public static class ApplyDamage extends EntityEventSystem<EntityStore, Damage> {
        public ApplyDamage() {
            super(Damage.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.of(EntityStatMap.getComponentType());
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> commandBuffer, Damage damage) {
            if (damage.isCancelled() || chunk.getComponent(index, DeathComponent.getComponentType()) != null) return;
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            int health = DefaultEntityStatTypes.getHealth();
            stats.addStatValue(health, -damage.getAmount());
            EntityStatValue value = stats.get(health);
            if (value.get() <= 0) {
                Ref<EntityStore> ref = chunk.getReferenceTo(index);
                store.putComponent(ref, DeathComponent.getComponentType(), new DeathComponent(damage));
                if (chunk.getComponent(index, Player.getComponentType()) != null) {
                    store.invoke(ref, new KillFeedEvent.DecedentMessage(damage));
                }
            }
        }
    }
}
