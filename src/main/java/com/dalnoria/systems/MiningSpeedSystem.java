/*
 * Speeds up block breaking for players by scaling each block-damage event by the mining-speed stat
 * in the skill manager's player data. The empty archetype query passes every entity's events, so
 * handle itself keeps only entities with both Player and UUID components and looks up their data
 * by UUID.
 */
package com.dalnoria.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.DalnoRia;
import com.dalnoria.data.PlayerData;

import javax.annotation.Nonnull;

public class MiningSpeedSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {

    public MiningSpeedSystem() {
        super(DamageBlockEvent.class);
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Archetype.empty();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull DamageBlockEvent event) {
        if (!archetypeChunk.getArchetype().contains(Player.getComponentType())) return;
        if (!archetypeChunk.getArchetype().contains(UUIDComponent.getComponentType())) return;
        UUIDComponent uuidComp = archetypeChunk.getComponent(index, UUIDComponent.getComponentType());
        if (uuidComp == null) return;

        PlayerData data = DalnoRia.getInstance().getSkillManager().getPlayerData(uuidComp.getUuid());
        if (data == null) return;

        double speedBonus = data.getCustomStat("dalnoria:mining_speed");
        // A bonus of zero or less leaves the damage unchanged. A bonus of 0.25 turns damage 4.0
        // into 4.0 × 1.25 = 5.0, so each hit does a quarter more.
        if (speedBonus <= 0) return;

        // Increase damage to speed up mining
        float currentDamage = event.getDamage();
        event.setDamage((float) (currentDamage * (1.0 + speedBonus)));
    }
}
