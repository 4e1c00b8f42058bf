/*
 * Scales the block damage players deal by their level in the skill with id "mining", adding 1% per
 * level, so damage to blocks grows linearly with that skill. No XP is granted and no other skill
 * is consulted.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.manager.SkillManager;

import javax.annotation.Nonnull;

public class SkillDamageSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {

    private final SkillManager skillManager;

    public SkillDamageSystem(SkillManager skillManager) {
        super(DamageBlockEvent.class);
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Any entity matches; sources without Player and PlayerRef components are filtered out in
        // handle.
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull DamageBlockEvent event) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, chunk);
        Player player = holder.getComponent(Player.getComponentType());
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());

        if (player == null || playerRef == null) {
            return;
        }

        // Only the "mining" skill is read here.
        int miningLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skillManager.getSkill("mining"));
        if (miningLevel > 0) {
            // Level 25 gives 1.0 + 25 × 0.01 = 1.25, so damage 8.0 becomes 10.0; at level 0 the
            // event is left untouched.
            float bonus = 1.0f + (miningLevel * 0.01f);
            event.setDamage(event.getDamage() * bonus);
        }
    }
}
