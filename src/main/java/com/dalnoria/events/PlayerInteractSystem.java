/*
 * Handles player interactions in two stages. First, if the item in the active hotbar slot is
 * locked behind a skill level the player lacks, the event is cancelled, the player is notified and
 * nothing else runs. Otherwise the interaction is classified as entity, block or unknown. Each
 * INTERACT trigger in level range is then filtered by allow and deny substring lists against that
 * word and by a cooldown with a 100 ms floor. A trigger that passes grants XP and saves the
 * player's data.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.dalnoria.api.LockedItem;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

public class PlayerInteractSystem {

    public static void register(JavaPlugin plugin, SkillManager skillManager) {
        plugin.getEventRegistry().registerGlobal(PlayerInteractEvent.class, event -> {

            Ref<EntityStore> playerEntityRef = event.getPlayerRef();
            // Events without a live entity reference are ignored, since the store and components
            // below come from it.
            if (playerEntityRef == null || !playerEntityRef.isValid())
                return;

            Store<EntityStore> store = playerEntityRef.getStore();

            PlayerRef playerRefComp = store.getComponent(playerEntityRef, PlayerRef.getComponentType());
            Player player = store.getComponent(playerEntityRef, Player.getComponentType());

            // Both components are needed: Player for the inventory, PlayerRef for the UUID and
            // messages.
            if (playerRefComp == null || player == null)
                return;

            // ===== Locked Item Logic =====
            // Checked before the XP logic so the event can be cancelled
            if (checkLockedItemInteraction(player, playerRefComp, skillManager)) {
                // Cancelling stops the interaction, and the return skips the XP loop, so using a
                // locked item never earns interaction XP.
                event.setCancelled(true);
                return;
            }

            System.out.println("[DalnoRia DEBUG] Interaction Event Fired for " + player.getDisplayName());
            String targetId = getInteractionTargetId(event);
            System.out.println("[DalnoRia DEBUG] Target ID: " + targetId);

            // ===== Interaction-based skills only =====
            for (SkillDefinition skill : skillManager.getSkills()) {
                for (SkillTrigger trigger : skill.getTriggers()) {
                    if (trigger.getType() != TriggerType.INTERACT)
                        continue;

                    int currentLevel = skillManager.getPlayerData(playerRefComp.getUuid()).getLevel(skill);
                    if (currentLevel < trigger.getMinLevel() || currentLevel > trigger.getMaxLevel())
                        continue;
                    
                    // Check Allow List
                    if (trigger.getAllowList() != null && !trigger.getAllowList().isEmpty()) {
                        boolean match = false;
                        for (String allowed : trigger.getAllowList()) {
                            if (targetId.toLowerCase().contains(allowed.toLowerCase())) {
                                match = true;
                                break;
                            }
                        }
                        if (!match) {
                             System.out.println("[DalnoRia DEBUG] Interact Trigger Denied by AllowList. Req: " + trigger.getAllowList() + " Actual: " + targetId);
                             continue;
                        }
                    }

                    // Check Deny List
                    if (trigger.getDenyList() != null && !trigger.getDenyList().isEmpty()) {
                        boolean denied = false;
                        for (String deniedItem : trigger.getDenyList()) {
                            if (targetId.toLowerCase().contains(deniedItem.toLowerCase())) {
                                denied = true;
                                break;
                            }
                        }
                        if (denied) {
                             System.out.println("[DalnoRia DEBUG] Interact Trigger Denied by DenyList. Req: " + trigger.getDenyList() + " Actual: " + targetId);
                            continue;
                        }
                    }

                    // Cooldown Logic
                    long currentTime = System.currentTimeMillis();
                    int triggerIndex = skill.getTriggers().indexOf(trigger);
                    // Key example: skill "farming" with this trigger at index 1 gives
                    // "farming_interact_1".
                    String triggerKey = skill.getId() + "_interact_" + triggerIndex;
                    long lastTime = skillManager.getPlayerData(playerRefComp.getUuid()).getLastTriggerTime(triggerKey);
                    long cooldownMs = trigger.getCooldown() * 1000L;
                    
                    // If cooldown is 0 or negative, use a small default
                    if (cooldownMs <= 0) cooldownMs = 100L; 

                    if (currentTime - lastTime < cooldownMs) {
                         continue;
                    }
                    
                    // Update cooldown
                    skillManager.getPlayerData(playerRefComp.getUuid()).setLastTriggerTime(triggerKey, currentTime);

                    System.out.println("[DalnoRia DEBUG] Granting INTERACT XP for skill: " + skill.getDisplayName());
                    // This grantXp overload takes only the PlayerRef, without the store and Player
                    // passed by the other systems.
                    LevelUpUtil.grantXp(skillManager, playerRefComp, skill, trigger.getXpReward());
                    skillManager.savePlayerData(playerRefComp.getUuid());
                }
            }
        });
    }

    /**
     * Identify what the player interacted with.
     */
    private static String getInteractionTargetId(PlayerInteractEvent event) {
        // Entity takes precedence: an event with both targets set yields "entity".
        if (event.getTargetEntity() != null) {
            return "entity";
        }
        if (event.getTargetBlock() != null) {
            return "block";
        }
        return "unknown";
    }

    /**
     * Check if player is trying to interact (use) a locked item.
     * @return true if the interaction should be cancelled.
     */
    private static boolean checkLockedItemInteraction(Player player, PlayerRef playerRef, SkillManager skillManager) {
        // Reads the item in the active hotbar slot. An empty slot, missing player data or any
        // exception while reading the inventory returns false, which lets the interaction proceed.
        ItemStack heldStack = null;
        try {
            Inventory inventory = player.getInventory();
            if (inventory != null) {
                byte activeSlot = inventory.getActiveHotbarSlot();
                ItemContainer hotbar = inventory.getHotbar();
                if (hotbar != null) {
                     heldStack = hotbar.getItemStack((short)activeSlot);
                }
            }
        } catch (Exception e) {
            return false;
        }

        if (heldStack == null) return false;

        Item item = heldStack.getItem();
        String itemId = item.getId();

        PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
        if (data == null) return false;

        // Iterate all skills to find if this item is locked
        for (SkillDefinition skill : skillManager.getSkills()) {
            for (LockedItem lockedItem : skill.getLockedItems()) {
                // Every skill's locked items are scanned, and ids are compared without regard to
                // case.
                if (lockedItem.getItemId().equalsIgnoreCase(itemId)) {
                    int currentLevel = data.getLevel(skill);
                    // With lock level 10, player level 9 is blocked; at level 10 or higher the
                    // scan moves on to other skills that may also lock the same item.
                    if (currentLevel < lockedItem.getLevel()) {
                        // Block interaction
                        NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                                Message.raw("Item Locked!"),
                                Message.raw("Requires " + skill.getDisplayName() + " Level " + lockedItem.getLevel()),
                                (String) null, NotificationStyle.Warning);
                        playerRef.sendMessage(Message.raw("§cYou cannot use this item! Requires " + skill.getDisplayName() + " Level " + lockedItem.getLevel()));
                        // Returns on the first failing lock, so only one notification and one
                        // message are sent even if several skills lock the item.
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
