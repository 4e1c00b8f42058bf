/*
 * Grants skill XP while a player sprints. Each tick visits every entity and skips non-players and
 * entities without movement state. For a sprinting player, it fires each SPRINT trigger whose
 * skill requirements and level range are met, throttled by a per-player, per-trigger cooldown
 * stored in the skill manager's player data. Each firing grants the trigger's XP reward once and
 * saves that player's data, so a held sprint pays out once per cooldown period rather than once
 * per tick.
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
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;
import com.dalnoria.util.RequirementChecker;

import javax.annotation.Nonnull;

/**
 * System that detects sprinting and grants skill XP.
 */
public class SprintingSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Supplies the skill definitions plus the per-player levels and trigger timestamps that both
     * guard and record each grant.
     */
    private final SkillManager skillManager;

    public SprintingSystem(SkillManager skillManager) {
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity; narrowing to sprinting players happens inside tick through
        // component lookups.
        return Query.any();
    }

    @Override
    public void tick(
            float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, archetypeChunk);
        Player player = holder.getComponent(Player.getComponentType());
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());

        if (player == null || playerRef == null) return;

        MovementStatesComponent movement = holder.getComponent(MovementStatesComponent.getComponentType());
        if (movement == null) return;

        // Use sprinting boolean property from internal movement states
        @SuppressWarnings("deprecation")
        boolean isSprinting = movement.getMovementStates().sprinting;

        if (isSprinting) {
            processSprinting(store, player, playerRef);
        }
    }

    private void processSprinting(Store<EntityStore> store, Player player, PlayerRef playerRef) {
        for (SkillDefinition skill : skillManager.getSkills()) {
            if (!RequirementChecker.checkRequirements(player, skill, "unknown")) {
                continue;
            }

            // The level is read once per skill, so every SPRINT trigger of that skill is checked
            // against the level held before this tick's grants.
            int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);

            for (SkillTrigger trigger : skill.getTriggers()) {
                if (trigger.getType() == TriggerType.SPRINT) {

                    if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {
                        long currentTime = System.currentTimeMillis();
                        int triggerIndex = skill.getTriggers().indexOf(trigger);
                        // The key combines the skill id with the trigger's position in the list,
                        // so cooldowns are tracked per trigger; indexOf returns the first equal
                        // element, so two equal triggers share one key.
                        String triggerKey = skill.getId() + "_sprint_" + triggerIndex;
                        long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(triggerKey);
                        // A cooldown of zero or less is raised to one second. For example, a
                        // cooldown of 3 gives 3000 ms, so with the last grant at 10000 ms and now
                        // at 12500 ms the 2500 ms gap skips this trigger.
                        long cooldownMs = (trigger.getCooldown() <= 0 ? 1 : trigger.getCooldown()) * 1000L;

                        if (currentTime - lastTime < cooldownMs) {
                            continue;
                        }

                        // The timestamp is stored before granting, so the next tick inside the
                        // cooldown window is skipped.
                        skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey, currentTime);
                        LevelUpUtil.grantXp(skillManager, store, player, playerRef, skill, trigger.getXpReward());
                        skillManager.savePlayerData(playerRef.getUuid());
                    }
                }
            }
        }
    }
}
