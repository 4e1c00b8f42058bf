/*
 * Each tick, for every player entity, polls MovementUtils for six movement states: rolling,
 * jumping, climbing, swimming, gliding and sliding. For each active state, it grants XP from every
 * skill trigger of the matching type whose inclusive level window contains the player's level. One
 * timestamp per movement type, stored in the player's data, limits each type to one round of
 * grants per second. Several states active in the same tick are handled independently.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;
import com.dalnoria.util.MovementUtils;

import javax.annotation.Nonnull;

public class MovementStateSystem extends EntityTickingSystem<EntityStore> {

    private final SkillManager skillManager;

    public MovementStateSystem(SkillManager skillManager) {
        this.skillManager = skillManager;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Every entity is ticked, and the PlayerRef and Player checks below skip non-players.
        return Query.any();
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, archetypeChunk);
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
        Player player = holder.getComponent(Player.getComponentType());

        if (playerRef == null || !playerRef.isValid() || player == null)
            return;

        // ROLLING CHECK
        if (MovementUtils.isRolling(playerRef)) {
            processMovementTrigger(playerRef, player, TriggerType.ROLL);
        }

        if (MovementUtils.isJumping(playerRef)) {
            processMovementTrigger(playerRef, player, TriggerType.JUMP);
        }

        if (MovementUtils.isClimbing(playerRef)) {
            processMovementTrigger(playerRef, player, TriggerType.CLIMB);
        }

        if (MovementUtils.isSwimming(playerRef)) {
            processMovementTrigger(playerRef, player, TriggerType.SWIM);
        }

        if (MovementUtils.isGliding(playerRef)) {
            processMovementTrigger(playerRef, player, TriggerType.GLIDE);
        }

        if (MovementUtils.isSliding(playerRef)) {
            processMovementTrigger(playerRef, player, TriggerType.SLIDE);
        }
    }

    private void processMovementTrigger(PlayerRef playerRef, Player player, TriggerType type) {
        // Cooldown check (Simple 1s cooldown for continuous movement actions)
        String key = "movement_" + type.name();
        long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(key);
        // The key depends only on the movement type, so every skill's JUMP triggers share one
        // 1-second throttle. A jump at t = 5000 ms after a grant at t = 4500 ms is ignored.
        if (System.currentTimeMillis() - lastTime < 1000) return;

        boolean granted = false;
        for (SkillDefinition skill : skillManager.getSkills()) {
             for (SkillTrigger trigger : skill.getTriggers()) {
                 if (trigger.getType() == type) {
                     int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
                     if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {

                         // Skip triggers that require movement while the player is idle
                         if (trigger.isRequiresMovement() && MovementUtils.isIdle(playerRef)) {
                             continue;
                         }

                         LevelUpUtil.grantXp(skillManager, playerRef, skill, trigger.getXpReward());
                         granted = true;
                     }
                 }
             }
        }

        // The timestamp is set only when at least one trigger granted XP. When nothing matched,
        // the state is checked again on the next tick instead of after one second.
        if (granted) {
            skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(key, System.currentTimeMillis());
        }
    }
}
