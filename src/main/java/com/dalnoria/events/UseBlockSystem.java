/*
 * Grants skill XP when a player uses a block. For each post-use event on a player entity, every
 * INTERACT trigger of every skill is checked against the player's level range, then against allow
 * and deny lists matched as case-insensitive substrings of the block id, then against a
 * per-trigger cooldown. Each passing trigger grants its XP reward and saves the player's data. The
 * progress of each check is printed to standard output.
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
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

import javax.annotation.Nonnull;

/**
 * System to detect player block interaction,
 * used by INTERACT triggers of skills.
 */
public class UseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {

    private final SkillManager skillManager;

    public UseBlockSystem(SkillManager skillManager) {
        // Registers the event class this system handles, so handle receives each
        // UseBlockEvent.Post.
        super(UseBlockEvent.Post.class);
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity; handle itself skips entities that lack Player or PlayerRef
        // components.
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull UseBlockEvent.Post event) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, chunk);
        Player player = holder.getComponent(Player.getComponentType());
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());

        if (player == null || playerRef == null)
            return;

        System.out.println("[DalnoRia DEBUG] UseBlockEvent.Post Fired for " + player.getDisplayName());

        // A missing block type leaves the id as "unknown", which still goes through the list
        // checks, so a non-empty allow list matches it only if some entry is a substring of that
        // word.
        String blockId = "unknown";
        if (event.getBlockType() != null) {
            blockId = event.getBlockType().getId();
        }

        System.out.println("[DalnoRia DEBUG] Block ID: " + blockId);

        for (SkillDefinition skill : skillManager.getSkills()) {
            // Check INTERACT triggers
            for (SkillTrigger trigger : skill.getTriggers()) {
                if (trigger.getType() == TriggerType.INTERACT) {
                    // The level is reread for each INTERACT trigger, and no requirement check is
                    // made here; only the level range, the lists and the cooldown gate the grant.
                    int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
                    if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {

                        // Apply AllowList and DenyList filtering
                        if (trigger.getAllowList() != null && !trigger.getAllowList().isEmpty()) {
                            boolean match = false;
                            for (String allowed : trigger.getAllowList()) {
                                // Both sides are lowercased, so an entry "Chest" matches ids
                                // containing "chest" in any case; the first match ends the search.
                                if (blockId != null && blockId.toLowerCase().contains(allowed.toLowerCase())) {
                                    match = true;
                                    break;
                                }
                            }
                            if (!match) {
                                System.out.println(
                                        "[DalnoRia DEBUG] UseBlock Trigger Denied by AllowList. Req: " + trigger.getAllowList() + " Actual: " + blockId);
                                continue;
                            }
                        }
                        // The deny list is checked after the allow list, so an id that matches
                        // both is still denied.
                        if (trigger.getDenyList() != null && !trigger.getDenyList().isEmpty()) {
                            boolean denied = false;
                            for (String deniedItem : trigger.getDenyList()) {
                                if (blockId != null && blockId.toLowerCase().contains(deniedItem.toLowerCase())) {
                                    denied = true;
                                    break;
                                }
                            }
                            if (denied) {
                                System.out.println(
                                        "[DalnoRia DEBUG] UseBlock Trigger Denied by DenyList. Req: " + trigger.getDenyList() + " Actual: " + blockId);
                                continue;
                            }
                        }

                        long currentTime = System.currentTimeMillis();
                        int triggerIndex = skill.getTriggers().indexOf(trigger);
                        // The key pairs the skill id with the trigger's list position, so each
                        // INTERACT trigger keeps its own cooldown.
                        String triggerKey = skill.getId() + "_interact_" + triggerIndex;
                        long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(triggerKey);
                        long cooldownMs = (trigger.getCooldown() * 1000L);

                        // A cooldown of zero or less becomes 100 ms, so repeated use events within
                        // a tenth of a second grant only once; a cooldown of 2 gives 2000 ms.
                        if (cooldownMs <= 0) cooldownMs = 100; // minimal cooldown

                        if (currentTime - lastTime < cooldownMs) {
                            continue;
                        }

                        // The time is recorded before the grant, so a later event within the
                        // cooldown window is skipped.
                        skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey, currentTime);

                        System.out.println(
                                "[DalnoRia DEBUG] Granting INTERACT XP (UseBlock) for skill: " + skill.getDisplayName());

                        // This overload takes no store or Player, unlike the grantXp calls in the
                        // sprint and craft handlers.
                        LevelUpUtil.grantXp(skillManager, playerRef, skill, trigger.getXpReward());
                        skillManager.savePlayerData(playerRef.getUuid());
                    }
                }
            }
        }

    }
}
