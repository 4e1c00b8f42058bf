/*
 * Registers a global chat listener that grants XP for PLAYER_CHAT triggers whose level range
 * contains the sender's level and whose cooldown has elapsed. Unlike the entity-event systems, it
 * has no requirement check and no allow or deny lists. The Player and store are looked up on a
 * best-effort basis from the sender's entity reference.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

public class PlayerChatSystem {

    public static void register(JavaPlugin plugin, SkillManager skillManager) {
        plugin.getEventRegistry().registerGlobal(PlayerChatEvent.class, event -> {
            PlayerRef playerRef = event.getSender();
            Player player = null;
            Store<EntityStore> store = null;

            // Any exception here leaves player and store null; XP is still granted, with those
            // nulls passed to grantXp.
            try {
                Ref<EntityStore> entityRef = playerRef.getReference();
                if (entityRef != null && entityRef.isValid()) {
                    store = entityRef.getStore();
                    if (store != null) {
                        player = store.getComponent(entityRef, Player.getComponentType());
                    }
                }
            } catch (Exception ignored) {
            }

            // One timestamp is taken per message, so every trigger firing from it records the same
            // time.
            long currentTime = System.currentTimeMillis();

            for (SkillDefinition skill : skillManager.getSkills()) {
                int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
                // Counted by hand rather than with indexOf; every path through the loop increments
                // it, so it always equals the trigger's position in the list, skipped non-chat
                // triggers included.
                int triggerIndex = 0;
                
                for (SkillTrigger trigger : skill.getTriggers()) {
                    if (trigger.getType() != TriggerType.PLAYER_CHAT) {
                        triggerIndex++;
                        continue;
                    }

                    if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {
                        // Keys look like "<skillId>_chat_<index>", kept separate from place, craft
                        // and interact cooldowns.
                        String triggerKey = skill.getId() + "_chat_" + triggerIndex;
                        long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(triggerKey);
                        long cooldownMs = trigger.getCooldown() * 1000L;

                        // Cooldown seconds times 1000: a 60-second trigger fires at most once per
                        // minute per player.
                        if (currentTime - lastTime < cooldownMs) {
                            triggerIndex++;
                            continue;
                        }

                        // Grant XP
                        skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey, currentTime);
                        LevelUpUtil.grantXp(skillManager, store, player, playerRef, skill, trigger.getXpReward());
                        skillManager.savePlayerData(playerRef.getUuid());
                    }
                    
                    triggerIndex++;
                }
            }
            
        });
    }
}
