/*
 * Registers a global listener that grants INTERACT skill XP when a player uses a block. On each
 * event, it checks every INTERACT trigger of every skill against the player's current level. It
 * then matches the block id against the trigger's allow list and deny list by case-insensitive
 * substring, and enforces a per-trigger cooldown using timestamps stored in the player's data.
 * Each trigger that passes grants XP through LevelUpUtil and saves the data, so one use can reward
 * several triggers. Events from invalid refs or from non-player entities are ignored.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.entity.LivingEntityUseBlockEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

public class LivingEntityUseBlockListener {

    public static void register(JavaPlugin plugin, SkillManager skillManager) {
        plugin.getEventRegistry().registerGlobal(LivingEntityUseBlockEvent.class, event -> {
            Ref<EntityStore> ref = event.getRef();
            if (ref == null || !ref.isValid()) return;

            Store<EntityStore> store = ref.getStore();
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

            // Both components are required: PlayerRef supplies the UUID for skill data, and Player
            // is used for the display name in the log line.
            if (player == null || playerRef == null) return;

            String blockId = event.getBlockType();
            System.out.println("[DalnoRia DEBUG] LivingEntityUseBlockEvent Fired for " + player.getDisplayName() + " Block: " + blockId);

            for (SkillDefinition skill : skillManager.getSkills()) {
                for (SkillTrigger trigger : skill.getTriggers()) {
                    if (trigger.getType() == TriggerType.INTERACT) {
                        int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
                        // Both level bounds are inclusive: a trigger with min 5 and max 10 fires
                        // at levels 5 through 10.
                        if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {

                            // Check Allow List (Block Specific)
                            if (trigger.getAllowList() != null && !trigger.getAllowList().isEmpty()) {
                                // Matching uses substrings, so the allow entry "oak" accepts a
                                // block id such as "Wood_Oak_Trunk". A null block id never
                                // matches, so any non-empty allow list rejects it.
                                boolean match = false;
                                for (String allowed : trigger.getAllowList()) {
                                    if (blockId != null && blockId.toLowerCase().contains(allowed.toLowerCase())) {
                                        match = true;
                                        break;
                                    }
                                }

                                if (!match) {
                                    System.out.println("[DalnoRia DEBUG] LivingEntityUseBlock Trigger Denied by AllowList. Req: " + trigger.getAllowList() + " Actual: " + blockId);
                                    continue;
                                }
                            }

                            // Check Deny List
                            if (trigger.getDenyList() != null && !trigger.getDenyList().isEmpty()) {
                                // The deny list is checked after the allow list, so a block that
                                // matches both lists is rejected.
                                boolean denied = false;
                                for (String denyBlock : trigger.getDenyList()) {
                                     if (blockId != null && blockId.toLowerCase().contains(denyBlock.toLowerCase())) {
                                        denied = true;
                                        break;
                                    }
                                }

                                if (denied) {
                                     System.out.println("[DalnoRia DEBUG] LivingEntityUseBlock Trigger Denied by DenyList. Req: " + trigger.getDenyList() + " Actual: " + blockId);
                                    continue;
                                }
                            }

                            // Cooldown Check
                            long currentTime = System.currentTimeMillis();
                            // indexOf returns the first trigger that is equal to this one, so
                            // triggers that compare equal share a key and therefore one cooldown.
                            int triggerIndex = skill.getTriggers().indexOf(trigger);
                            // The "_interact_" infix keeps these keys apart from the "_kill_" keys
                            // used for kills in the same skill, so the two cooldowns never
                            // collide.
                            String triggerKey = skill.getId() + "_interact_" + triggerIndex;
                            long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(triggerKey);

                            long cooldownMs = trigger.getCooldown() * 1000L;
                            // A cooldown of 0 or less becomes a 100 ms debounce, so a burst of use
                            // events at the same moment grants XP once. A 3-second cooldown
                            // becomes 3000 ms.
                            if (cooldownMs <= 0) cooldownMs = 100L; // Minimal debounce

                            // If the trigger last fired at t = 10,000 ms with a 3000 ms cooldown,
                            // it is skipped until t = 13,000 ms.
                            if (currentTime - lastTime < cooldownMs) {
                                continue;
                            }

                            // The timestamp is written before XP is granted, and the data is saved
                            // after each grant rather than once per event.
                            skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey, currentTime);
                            System.out.println("[DalnoRia DEBUG] Granting INTERACT XP (LivingEntityUseBlock) for skill: " + skill.getDisplayName());

                            LevelUpUtil.grantXp(skillManager, playerRef, skill, trigger.getXpReward());
                            skillManager.savePlayerData(playerRef.getUuid());
                        }
                    }
                }
            }
        });
    }
}
