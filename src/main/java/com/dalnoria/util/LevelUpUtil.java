package com.dalnoria.util;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.unlock.SkillUnlock;
import com.dalnoria.api.unlock.UnlockType;
import com.dalnoria.api.unlock.UnlockValueType;
import com.dalnoria.data.DalnoRiaConfig;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.HudManager;
import com.dalnoria.manager.SkillManager;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LevelUpUtil {

    public static void grantXp(SkillManager skillManager, Store<EntityStore> store, Player player, PlayerRef playerRef, SkillDefinition skill, int amount) {
        if (skill == null || playerRef == null) {
            System.out.println("[DalnoRia DEBUG] Grant XP failed: Skill or PlayerRef is null");
            return;
        }

        // If store is provided, schedule on its world.
        // Note: player might be null if called from events.
        if (store != null) {
            World world = store.getExternalData().getWorld();
            if (world != null) {
                // World stores are used on the world's own thread. The grant is queued there, and
                // the return stops it from also running on the caller's thread.
                world.execute(() -> {
                    grantXpInternal(skillManager, store, player, playerRef, skill, amount);
                });
                return;
            }
        } else if (playerRef.isValid()) {
            // Fallback for events - resolve the world from PlayerRef via Ref -> Store -> World
            // and schedule on the world's scheduler.
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) {
                Store<EntityStore> s = ref.getStore();
                if (s != null) {
                    World w = s.getExternalData().getWorld();
                    if (w != null) {
                        // The Player component is looked up inside the task, on the world thread.
                        // It can be null there, in which case the level-up sound and item rewards
                        // are skipped.
                        w.execute(() -> {
                             Player p = s.getComponent(ref, Player.getComponentType());
                             grantXpInternal(skillManager, s, p, playerRef, skill, amount);
                        });
                        return;
                    }
                }
            }
        }
        
        // Last resort: execute immediately on the current thread
        grantXpInternal(skillManager, store, player, playerRef, skill, amount);
    }

    private static void grantXpInternal(SkillManager skillManager, Store<EntityStore> store, Player player, PlayerRef playerRef, SkillDefinition skill, int amount) {
        PlayerData playerData = skillManager.getPlayerData(playerRef.getUuid());
        // The level is read before the XP is added, so the comparison below can detect a level-up.
        int oldLevel = playerData.getLevel(skill);

        System.out.println("[DalnoRia DEBUG] Adding " + amount + " XP to " + skill.getDisplayName() + " for " + playerRef.toString());
        
        playerData.addExperience(skill, amount);
        
        // Update HUD immediately to show new XP/Level
        updateXpHud(playerRef, player);

        // Send +XP chat message
        if (playerRef != null) {
             sendXpGainMessage(skillManager, playerRef, skill, amount);
        }

        int newLevel = playerData.getLevel(skill);
        // A gain that crosses several levels is handled level by level, so each level's unlocks,
        // items and notifications are given.
        for (int level = oldLevel + 1; level <= newLevel; level++) {
            handleLevelUp(skillManager, store, player, playerRef, skill, level);
        }
        
        // Data is saved after every single grant.
        skillManager.savePlayerData(playerRef.getUuid()); // Save immediately
    }
    
    private static void sendXpGainMessage(SkillManager skillManager, PlayerRef playerRef, SkillDefinition skill, int amount) {
        // Check if player has notifications disabled
        if (skillManager != null) {
            PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
            // Missing player data counts as notifications enabled.
            if (data != null && !data.isShowXpNotifications()) {
                return;
            }
        }

        playerRef.sendMessage(Message.raw("+" + amount + " " + skill.getDisplayName() + " XP").color(Objects.requireNonNull(Color.GREEN)));
    }

    // Overload granting a default of 10 XP
    public static void grantXp(SkillManager skillManager, PlayerRef playerRef, SkillDefinition skill) {
        // Passes a null store and player, so the world is resolved through the PlayerRef.
        grantXp(skillManager, null, null, playerRef, skill, 10);
    }
    
    public static void grantXp(SkillManager skillManager, PlayerRef playerRef, SkillDefinition skill, int amount) {
        grantXp(skillManager, null, null, playerRef, skill, amount);
    }

    private static void handleLevelUp(SkillManager skillManager, Store<EntityStore> store, Player player, PlayerRef playerRef, SkillDefinition skill, int newLevel) {
        // Check notification preference
        boolean showNotifications = true;
        if (skillManager != null) {
            PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
            if (data != null) {
                showNotifications = data.isShowXpNotifications();
            }
        }

        // 1. Send Notification (always shown for level ups)
        NotificationUtil.sendNotification(playerRef.getPacketHandler(), 
            Message.raw("Level Up! " + skill.getDisplayName() + " " + newLevel), 
            Message.raw("You are now level " + newLevel), 
            (String) null, 
            NotificationStyle.Success);

        // 2. Title Animation (Only on Milestone)
        if (newLevel % 10 == 0) {
             EventTitleUtil.showEventTitleToPlayer(
                playerRef,
                Message.raw("MILESTONE REACHED"), 
                Message.raw(skill.getDisplayName() + " Level " + newLevel),
                true 
            );
        }

        // 3. Level-up sound
        playLevelUpSound(player, playerRef);
        
        // 5. Apply Unlocks (Need Store for modifiers)
        if (store != null) {
            applyUnlocks(skillManager, store, playerRef, skill, newLevel);
            // A grant from an event can come without the Player; the item rewards read it from the
            // store.
            Ref<EntityStore> entityRef = playerRef.getReference();
            if (player == null && entityRef != null) player = store.getComponent(entityRef, Player.getComponentType());

            // 6. Grant Items (Unlocks with type ITEM)
            for (SkillUnlock unlock : skill.getUnlocks()) {
                if (unlock.getType() == UnlockType.ITEM) {
                     boolean give = false;
                     if (unlock.getLevel() == newLevel) give = true;
                     // A repeating item is given at every level from its unlock level onward. A
                     // single item is given only at its exact level.
                     if (unlock.isEveryLevel() && newLevel >= unlock.getLevel()) give = true;
                     
                     if (give) {
                         try {
                             String itemId = unlock.getTarget();
                             int amount = (int) unlock.getAmount();
                             // The amount is truncated to an int (2.7 becomes 2), and anything
                             // below 1 is raised to 1.
                             if (amount < 1) amount = 1;
                             
                             // Use Inventory API
                             player.getInventory().getCombinedHotbarFirst().addItemStack(
                                 new ItemStack(Objects.requireNonNull(itemId), amount)
                             );
                             
                             if (showNotifications) {
                                 String msg = "You received " + amount + "x " + itemId;
                                 playerRef.sendMessage(Message.raw(msg).color(Objects.requireNonNull(Color.YELLOW)));
                                 
                                 NotificationUtil.sendNotification(playerRef.getPacketHandler(), 
                                     Message.raw("Reward Unlocked!"), 
                                     Message.raw(msg), 
                                     (String) null, 
                                     NotificationStyle.Success);
                             }
                         } catch (Exception e) {
                             System.err.println("[DalnoRia] Failed to give item unlock: " + e.getMessage());
                         }
                     }
                }
            }
        }
        
        // 4. Chat Message (Respect preference)
        if (showNotifications) {
            playerRef.sendMessage(Message.raw("§aCongratulations! You reached " + skill.getDisplayName() + " Level " + newLevel + "!"));
        }
    }
    
    private static void playLevelUpSound(Player player, PlayerRef playerRef) {
        // This only plays a sound. It needs the Player, and any failure, such as a missing sound
        // asset, is swallowed.
        if (player == null) return;
        
        try {
            // Play the level-up sound using the Asset Map
            int index = SoundEvent.getAssetMap().getIndex("sfx/ui/level_up.ogg");
            SoundUtil.playSoundEvent2dToPlayer(playerRef, index, SoundCategory.SFX);
        } catch (Exception e) {}
    }

    /**
     * Rebuilds every DalnoRia stat effect from scratch. The order matters: cleanup first so the
     * max values read later are free of our old modifiers. Defaults next, because PERCENT_BASE
     * unlocks read the current max and so include the default modifier. Manual bonuses after that,
     * and movement speed last, because it reads the contributions written by the earlier steps.
     */
    public static void recalculateStats(SkillManager skillManager, Store<EntityStore> store, PlayerRef playerRef) {
        if (playerRef == null || store == null || skillManager == null) return;
        
        PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
        if (data == null) return;
        
        Ref<EntityStore> entityRef = playerRef.getReference();
        if (entityRef == null) return;
        
        ComponentType<EntityStore, EntityStatMap> componentType = Objects.requireNonNull(EntityStatsModule.get().getEntityStatMapComponentType());
        EntityStatMap stats = store.getComponent(entityRef, componentType);
        
        // Clear ALL of our mods
        if (stats != null) {
            cleanupAllDalnoriaModifiers(skillManager, stats);
        }

        // Tracking is cleared even when the stat map is missing, so the contributions rebuilt
        // below replace the old ones instead of adding to them. Only the admin's own "manual"
        // contributions (manual_bonus_<stat> and custom stats set in the player editor) are kept.
        data.clearActiveStatModifierKeys();
        Map<String, Double> manual = new HashMap<>();
        data.getCustomStats().keySet().forEach(key -> manual.put(key, data.getStatContribution(key, "manual")));
        data.getCustomStats().clear(); // Clear temporary tracking map
        data.clearCustomStats(); 
        manual.forEach((key, value) -> { if (value != 0) data.setStatContribution(key, "manual", value); });
        
        // 1. Apply Defaults
        applyDefaultStats(skillManager, store, playerRef);
        
        // 2. Re-apply Skill Unlocks (Silent Mode to prevent spam)
        for (SkillDefinition skill : skillManager.getSkills()) {
            int level = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
            // Silent, so a full rebuild sends no "Stat Upgraded" messages for unlocks the player
            // already had.
            applyUnlocks(skillManager, store, playerRef, skill, level, true);
        }
        
        // 3. Apply Manual Bonus Points
        applyManualBonuses(skillManager, store, playerRef);
        
        // 4. Update Movement Speed (Explicit refresh)
        updateMovementSpeed(skillManager, store, playerRef);
    }
    
    public static void applyDefaultStats(SkillManager skillManager, Store<EntityStore> store, PlayerRef playerRef) {
        if (skillManager == null || playerRef == null) return;
        
        // Falls back to the store of the player's own entity when none is given. With no valid ref
        // there is nothing to apply.
        if (store == null) {
             Ref<EntityStore> ref = playerRef.getReference();
             if (ref != null && ref.isValid()) {
                 store = ref.getStore();
             }
        }
        
        if (store == null) return;

        DalnoRiaConfig config = skillManager.getConfig();
        if (config == null) return;

        Map<String, Double> defaults = config.getDefaultStats();
        if (defaults == null || defaults.isEmpty()) return;

        Ref<EntityStore> entityRef = playerRef.getReference();
        if (entityRef == null) return;

        ComponentType<EntityStore, EntityStatMap> componentType = Objects.requireNonNull(EntityStatsModule.get().getEntityStatMapComponentType());
        EntityStatMap stats = store.getComponent(entityRef, componentType);
        if (stats == null) return;

        // Capture PlayerData for persistent tracking
        PlayerData data = skillManager.getPlayerData(playerRef.getUuid());

        System.out.println("[DalnoRia DEBUG] Applying Default Stats for " + playerRef.getUsername());

        for (Map.Entry<String, Double> e : defaults.entrySet()) {
            String statName = e.getKey();
            Double targetVal = e.getValue();
            if (targetVal == null) continue;
            
            // Movement speed is not an engine stat; track it as a custom contribution
            String checkName = statName.toLowerCase();
            // Movement speed never becomes an engine modifier. The target is stored as a
            // contribution, and updateMovementSpeed turns it into a speed multiplier.
            if (checkName.equals("dalnoria:movement_speed") || checkName.equals("movement_speed")) {
                String key = "dalnoria_default_movement_speed"; 
                if (data != null) {
                    data.setStatContribution("dalnoria:movement_speed", key, targetVal);
                    data.addActiveStatModifierKey(key);
                }
                continue;
            }
            
            // Resolve Index
            int index = EntityStatType.getAssetMap().getIndex(statName);
            if (index < 0) {
                 // Tries the exact id first, then the lowercase one. This is the same order
                 // applyManualBonuses uses.
                 index = EntityStatType.getAssetMap().getIndex(checkName);
            }

            if (index >= 0) {
                // Get the current value to calculate the difference to the target
                EntityStatValue val = stats.get(index);
                if (val != null) {
                    // Use unique default key per stat
                    String key = "dalnoria_default_" + checkName;
                    // The difference is taken from the current max, so this relies on any earlier
                    // dalnoria_default_ modifier having been removed first, as recalculateStats
                    // does. Otherwise the old modifier is counted as part of the base.
                    float currentBase = val.getMax();

                    if (checkName.contains("health")) {
                        System.out.println("[DalnoRia DEBUG] Health Stat Check:");
                        System.out.println(" - Reported Max (Base): " + currentBase);
                        System.out.println(" - Target: " + targetVal);
                    }
                    
                    // If health reports a base below 0.1, assume the standard base of 20
                    if (currentBase < 0.1f && checkName.contains("health")) {
                         System.out.println("[DalnoRia DEBUG] Health base reported as " + currentBase + ". Assuming standard base of 20.0.");
                         // Example: health reported as 0 with a target of 40 gives a +20 modifier,
                         // not +40.
                         currentBase = 20.0f; 
                    }
                    
                    // Calculate required additive modifier
                    // If Current Base (after cleanup) is 5.5 and Target is 10.0, we need +4.5.
                    float requiredModifier = (float) (targetVal - currentBase);

                    System.out.println("[DalnoRia DEBUG] Default Stat Calculation for " + statName + ":");
                    System.out.println(" - Current Base (after cleanup): " + currentBase);
                    System.out.println(" - Target Value: " + targetVal);
                    System.out.println(" - Calculated Modifier: " + requiredModifier);
                    
                    // Differences within 0.001 are treated as already on target, and no modifier
                    // is written.
                    if (Math.abs(requiredModifier) > 0.001f) {
                        StaticModifier mod = new StaticModifier(Modifier.ModifierTarget.MAX, StaticModifier.CalculationType.ADDITIVE, requiredModifier);
                        try {
                            // Safety remove
                            try { stats.removeModifier(index, key); } catch (Exception ignored) {}
                            stats.putModifier(index, key, mod);
                            
                            // Track key
                            if (data != null) {
                                data.addActiveStatModifierKey(key);
                            }
                            // Verify Result
                            EntityStatValue statValResult = stats.get(index);
                            if (statValResult != null) {
                                float newMax = statValResult.getMax();
                                System.out.println(" - Modifier Applied. New Max: " + newMax);
                                // Only logs a warning. Anything more than 1.0 away from the target
                                // is reported, and the modifier is kept either way.
                                if (Math.abs(newMax - targetVal) > 1.0) {
                                    System.err.println(" - WARNING: Stat did not reach target! Difference: " + (newMax - targetVal));
                                }
                            }
                        } catch (Exception ex) {
                            System.err.println("[DalnoRia] Failed to apply default stat for " + statName + ": " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    } else {
                        System.out.println(" - No modifier needed (Base matches Target).");
                    }
                } else {
                     System.out.println("[DalnoRia DEBUG] Stat Value is null for index " + index);
                }
            } else {
                 // Stats that aren't EntityStatTypes are stored as plain config values
                 String key = "dalnoria_default_" + checkName;
                 // Names that are not engine stats are kept as contributions under their lowercase
                 // name; mining_speed goes under dalnoria:mining_speed, the name MiningSpeedSystem reads.
                 if (data != null) data.setStatContribution(checkName.equals("mining_speed") ? "dalnoria:mining_speed" : checkName, key, targetVal);
                 if (data != null) data.addActiveStatModifierKey(key);
            }
        }
    }

    public static void applyManualBonuses(SkillManager skillManager, Store<EntityStore> store, PlayerRef playerRef) {
        if (store == null || playerRef == null || skillManager == null) return;
        
        PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
        if (data == null) return;
        
        Ref<EntityStore> entityRef = playerRef.getReference();
        if (entityRef == null) return;
        
        ComponentType<EntityStore, EntityStatMap> componentType = Objects.requireNonNull(EntityStatsModule.get().getEntityStatMapComponentType());
        EntityStatMap stats = store.getComponent(entityRef, componentType);
        if (stats == null) return;

        // Iterate custom stats to find bonus points
        for (Map.Entry<String, Double> entry : data.getCustomStats().entrySet()) {
            if (entry.getKey().startsWith("manual_bonus_")) {
                // replace removes every occurrence of the prefix, not just the leading one.
                String statName = entry.getKey().replace("manual_bonus_", "");
                double bonusVal = entry.getValue();
                
                // Bonuses smaller than 0.01 are skipped, and no modifier or contribution is
                // written for them.
                if (Math.abs(bonusVal) < 0.01f) continue;
                
                // Resolve Index (matches applyDefaultStats logic)
                int index = EntityStatType.getAssetMap().getIndex(statName);
                if (index < 0) {
                     // Try explicit lowercase resolution just like defaults do
                     index = EntityStatType.getAssetMap().getIndex(statName.toLowerCase());
                }

                if (index >= 0) {
                    EntityStatValue val = stats.get(index);
                    if (val != null) {
                        // Unique key for this stat's manual bonus
                        String key = "dalnoria_manual_" + statName.toLowerCase();
                        
                        try {
                            // Removes the previous manual modifier first, so the new bonus
                            // replaces it instead of stacking on top.
                            stats.removeModifier(index, key);
                        } catch (Exception ignored) {}
                        
                        // The stored value is the max the admin set in the player editor, so the
                        // modifier is the gap to it. For example, a max of 100 and a target of 150 add 50.
                        StaticModifier mod = new StaticModifier(Modifier.ModifierTarget.MAX, StaticModifier.CalculationType.ADDITIVE, (float)bonusVal - val.getMax());
                         try {
                            stats.putModifier(index, key, mod);
                            
                            // Add to active tracking so it gets reset/updated
                            data.addActiveStatModifierKey(key);
                            
                        } catch (Exception ex) {
                            System.err.println("[DalnoRia] Failed to apply manual bonus for " + statName);
                        }
                    }
                } else {
                    // Fallback for things like "strength" which aren't Engine Entity Stats
                    String key = "dalnoria_manual_" + statName.toLowerCase();
                    // Non-engine stats such as strength are recorded as contributions under the
                    // lowercased name.
                    data.setStatContribution(statName.toLowerCase(), key, bonusVal);
                    data.addActiveStatModifierKey(key);
                }
            }
        }
    }

    public static void updateMovementSpeed(SkillManager skillManager, Store<EntityStore> store, PlayerRef playerRef) {
        if (skillManager == null || store == null || playerRef == null) return;
        
        PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
        if (data == null) return;
        
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) return;

        MovementManager mm = store.getComponent(ref, Objects.requireNonNull(MovementManager.getComponentType()));
        if (mm != null) {
             double bonus = data.getCustomStat("dalnoria:movement_speed");
             
             // Scale from the DEFAULT settings so repeated updates don't stack the multiplier.
             // If the default is below 0.1, fall back to 5.5.
             float base = mm.getDefaultSettings().baseSpeed;
             if (base < 0.1f) base = 5.5f;
             
             // The bonus is a fraction. Base 5.5 with a bonus of 0.2 gives 6.6.
             float newSpeed = base * (1.0f + (float)bonus);
             
             mm.getSettings().baseSpeed = newSpeed;
             
             // Force update to client
             if (playerRef.getPacketHandler() != null) {
                 // The new speed reaches the client only through this push. Without a packet
                 // handler, only the server-side settings change.
                 mm.update(playerRef.getPacketHandler());
             }
        } else {
             System.err.println("[DalnoRia] MovementManager not found for " + playerRef.getUsername());
        }
    }

    private static void applyUnlocks(SkillManager skillManager, Store<EntityStore> store, PlayerRef playerRef, SkillDefinition skill, int level) {
        applyUnlocks(skillManager, store, playerRef, skill, level, false);
    }

    /**
     * Applies the skill's stat scaling and stat unlocks for the given level.
     * When silent is true, no stat unlock notifications are sent.
     */
    private static void applyUnlocks(SkillManager skillManager, Store<EntityStore> store, PlayerRef playerRef, SkillDefinition skill, int level, boolean silent) {
        if (store == null || playerRef == null) return;
        
        Ref<EntityStore> entityRef = playerRef.getReference();
        if (entityRef == null) return;

        ComponentType<EntityStore, EntityStatMap> componentType = Objects.requireNonNull(EntityStatsModule.get().getEntityStatMapComponentType());
        EntityStatMap stats = store.getComponent(entityRef, componentType);
        if (stats == null) return;

        // --- Handle Stat Scaling (Passive Bonuses from Skill Definition) ---
        if (skill.getStatScaling() != null) {
            for (Map.Entry<String, Double> entry : skill.getStatScaling().entrySet()) {
                String statName = entry.getKey();
                double perLevel = entry.getValue();
                
                // Use ADDITIVE for scaling from formula
                double totalBonus = perLevel * level;
                
                // Mining and movement speed are tracked as custom contributions
                if (statName.equals("mining_speed") || statName.equals("dalnoria:mining_speed") ||
                    statName.equals("movement_speed") || statName.equals("dalnoria:movement_speed")) {
                    
                    // Use normalized name and add to active tracking
                    String normalizedName = statName;
                    // Both spellings share one dalnoria: key, so the contribution lands under the
                    // name that updateMovementSpeed and the rest of the code read.
                    if (statName.equals("mining_speed")) normalizedName = "dalnoria:mining_speed";
                    if (statName.equals("movement_speed")) normalizedName = "dalnoria:movement_speed";
                    
                    String key = skill.getId() + "_" + normalizedName + "_scaling";
                    
                    if (skillManager != null) {
                        PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
                        if (data != null) {
                            data.setStatContribution(normalizedName, key, totalBonus);
                            data.addActiveStatModifierKey(key);
                        }
                    }
                } else {
                    // Engine stats get a MAX modifier keyed skillId_stat_scaling.
                    // cleanupAllDalnoriaModifiers removes that exact key during a rebuild.
                    applyStatModifier(stats, skill.getId() + "_" + statName + "_scaling", statName, totalBonus, StaticModifier.CalculationType.ADDITIVE);
                }
            }
        }

        Map<String, Double> statBonuses = new HashMap<>(); // Additive Modifiers
        Map<String, Double> statPercentBonuses = new HashMap<>(); // Multiplicative Modifiers
        Map<String, Double> newStatUnlocks = new HashMap<>();
        
        for (SkillUnlock unlock : skill.getUnlocks()) {
            String statTarget = unlock.getTarget();
            
            // Map Enum type to internal keys or pass the target through
            if (unlock.getType() == UnlockType.STAT_HEALTH) statTarget = "Health";
            else if (unlock.getType() == UnlockType.STAT_MANA) statTarget = "Mana";
            else if (unlock.getType() == UnlockType.STAT_STAMINA) statTarget = "Stamina";
            else if (unlock.getType() == UnlockType.STAT_OXYGEN) statTarget = "Oxygen";
            else if (unlock.getType() == UnlockType.STAT_STAMINA_REGEN) statTarget = "stamina_regen";
            else if (unlock.getType() == UnlockType.STAT_MOVEMENT_SPEED) statTarget = "dalnoria:movement_speed";
            else if (unlock.getType() == UnlockType.STAT_BLOCKBREAK_SPEED) statTarget = "dalnoria:mining_speed";
            else if (unlock.getType() == UnlockType.STAT_STRENGTH) statTarget = "strength";
            else if (unlock.getType() == UnlockType.STAT_DEFENSE) statTarget = "defense";
            else if (unlock.getType() == UnlockType.STAT_CRIT_CHANCE) statTarget = "crit_chance";
            else if (unlock.getType() == UnlockType.STAT_CRIT_DAMAGE) statTarget = "crit_damage";
            else if (unlock.getType() == UnlockType.STAT_VAMPIRISM) statTarget = "vampirism";
            else if (unlock.getType() == UnlockType.STAT_CRAFTING_PROFICIENCY) statTarget = "crafting_proficiency";
            else if (unlock.getType() == UnlockType.STAT_DURABILITY_MODIFIER) statTarget = "dalnoria:durability_modifier";
            else if (unlock.getType() == UnlockType.STAT_BONUS_DROP_CHANCE) statTarget = "dalnoria:bonus_drop_chance";
            else if (unlock.getType() == UnlockType.MAGNET) statTarget = "MAGNETIC_PICKUP";
            
            // Only STAT and STAT_* types reach the stat maths. MAGNET gets a target above but
            // fails this check, so it adds nothing here.
            if (unlock.getType() == UnlockType.STAT || unlock.getType().name().startsWith("STAT_")) {
                double amount = unlock.getAmount();
                UnlockValueType valType = unlock.getValueType();
                
                // Convert percentage values to decimals
                if (valType == UnlockValueType.PERCENT_TOTAL || valType == UnlockValueType.PERCENT_BASE) {
                    // Percent amounts are stored as whole numbers: 10 becomes 0.10. The
                    // notifications below still report the raw amount (10.0).
                    amount = amount / 100.0;
                }
                
                if (unlock.isEveryLevel()) {
                    // Start applying from the unlock level
                    if (level >= unlock.getLevel()) {
                        // Calculate how many times this repeats
                        // Level 1 Start: 1, 2, 3... Level 5 Start: 5, 6, 7...
                        
                        int repetitions = level - unlock.getLevel() + 1;
                        
                        // Special case for Level 1: skip level 1
                        if (unlock.getLevel() == 1) {
                            // A start level of 1 does not count level 1 itself. At level 4 this
                            // gives 3 repetitions (levels 2, 3, 4), and at level 1 it gives 0.
                            repetitions--;
                        }
                        
                        if (repetitions > 0) {
                            if (valType == UnlockValueType.PERCENT_TOTAL) {
                                // Each level multiplies the total by (1 + amount)
                                // E.g., 10% for 3 levels = 1.1 * 1.1 * 1.1 = 1.331 (33.1% total increase)
                                double multiplier = Math.pow(1.0 + amount, repetitions);
                                // Several PERCENT_TOTAL unlocks on the same stat multiply
                                // together. 1.1 and 1.2 merge to 1.32.
                                statPercentBonuses.merge(statTarget, multiplier, (a, b) -> a * b);
                            } else if (valType == UnlockValueType.PERCENT_BASE) {
                                // Bonus = base value * (percentage * repetitions)
                                double totalAmount = amount * repetitions;
                                // The base is the stat's current max, so the result depends on
                                // which modifiers are already present. In recalculateStats that
                                // means after cleanup and defaults. An unknown stat gives 0, and
                                // so a bonus of 0.
                                double base = getStatBaseValue(stats, statTarget, skill.getId() + "_" + statTarget + "_unlocks");
                                double bonus = base * totalAmount;
                                statBonuses.merge(statTarget, bonus, (a, b) -> (a == null ? 0.0 : a) + (b == null ? 0.0 : b));
                            } else {
                                // FLAT: Amount * repetitions
                                double totalAmount = amount * repetitions; 
                                statBonuses.merge(statTarget, totalAmount, (a, b) -> (a == null ? 0.0 : a) + (b == null ? 0.0 : b));
                            }
                        }
                        
                        // For notifications, report the per-level amount
                        if (level >= unlock.getLevel()) {
                            // Repeating unlocks are reported at every level from their start, so
                            // each level-up announces the per-level amount again.
                            newStatUnlocks.merge(statTarget, unlock.getAmount(), (a, b) -> (a == null ? 0.0 : a) + (b == null ? 0.0 : b));
                        }
                    }
                } else {
                    // Single-unlock stat
                    if (level >= unlock.getLevel()) {
                        if (valType == UnlockValueType.PERCENT_TOTAL) {
                            // Multiplies the total by (1 + amount)
                            double multiplier = 1.0 + amount;
                            statPercentBonuses.merge(statTarget, multiplier, (a, b) -> a * b);
                        } else if (valType == UnlockValueType.PERCENT_BASE) {
                            double base = getStatBaseValue(stats, statTarget, skill.getId() + "_" + statTarget + "_unlocks");
                            double bonus = base * amount;
                            statBonuses.merge(statTarget, bonus, (a, b) -> (a == null ? 0.0 : a) + (b == null ? 0.0 : b));
                        } else {
                            statBonuses.merge(statTarget, amount, (a, b) -> (a == null ? 0.0 : a) + (b == null ? 0.0 : b));
                        }
                        
                        // Single unlocks are announced only at their exact level, although their
                        // bonus keeps being applied at every level above it.
                        if (level == unlock.getLevel()) {
                             newStatUnlocks.merge(statTarget, unlock.getAmount(), (a, b) -> (a == null ? 0.0 : a) + (b == null ? 0.0 : b));
                        }
                    }
                }
            }
        }
        
        // Apply Calculated Stats (Scaled Additive) - only once per stat
        for (Map.Entry<String, Double> entry : statBonuses.entrySet()) {
             String statName = entry.getKey();
             double value = entry.getValue();
             
             // Use a unique key for each unlock-based stat modifier
             String key = skill.getId() + "_" + statName + "_unlocks";
             
             // Always apply to ECS stats if available
             if (stats != null) {
                 applyStatModifier(stats, key, statName, value, StaticModifier.CalculationType.ADDITIVE);
             }

             // Always track in active keys for master clearing reference
             if (skillManager != null) {
                 PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
                 if (data != null) {
                     data.setStatContribution(statName, key, value);
                     data.addActiveStatModifierKey(key);
                 }
             }
        }

        // Apply Calculated Stats (Percentage Multiplicative)
        for (Map.Entry<String, Double> entry : statPercentBonuses.entrySet()) {
             String statName = entry.getKey();
             double multiplier = entry.getValue(); // e.g., 1.07 for +7%
             String key = skill.getId() + "_" + statName + "_unlocks_percent";
             
             // Apply Multiplicative Modifier (e.g. 1.07 for +7%)
             if (stats != null) {
                 applyStatModifier(stats, key, statName, multiplier, StaticModifier.CalculationType.MULTIPLICATIVE);
             }

             // Track active key
             if (skillManager != null) {
                 PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
                 if (data != null) {
                     // For contribution tracking, send the increment portion (1.07 - 1.0 = 0.07)
                     data.setStatContribution(statName, key, multiplier - 1.0);
                     data.addActiveStatModifierKey(key);
                 }
             }
        }

        // Player data is looked up once here and reused for every notification below.
        if (!silent && skillManager != null) {
             PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
             boolean show = data != null && data.isShowXpNotifications();
             
             // Notify about stat unlocks
             if (!newStatUnlocks.isEmpty()) {
                 for (Map.Entry<String, Double> entry : newStatUnlocks.entrySet()) {
                     String statName = entry.getKey();
                     // Pretty print names
                     if (statName.equals("dalnoria:mining_speed")) statName = "Block Break Speed"; 
                     
                     String msg = "Stat Bonus: +" + entry.getValue() + " " + statName;
                     
                     if (show) {
                         playerRef.sendMessage(Message.raw(msg).color(Objects.requireNonNull(Color.CYAN)));
                     }
                     
                     // This popup is sent whenever silent is false, even if the player turned XP
                     // notifications off. Only the chat line above depends on the preference.
                     NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                         Message.raw("Stat Upgraded!"),
                         Message.raw(msg),
                         (String) null,
                         NotificationStyle.Success);
                 }
             }
        }
    }
    
    private static double getStatBaseValue(EntityStatMap stats, String statName, String ownKey) {
        if (stats == null) return 0.0;
        
        // Resolve the stat index
        int index = EntityStatType.getAssetMap().getIndex(statName);
        // Ids with the dalnoria: prefix are retried without it, to match an engine stat of the
        // same name.
        if (index < 0 && statName.startsWith("dalnoria:")) {
             String vanillaName = statName.replace("dalnoria:", "");
             index = EntityStatType.getAssetMap().getIndex(vanillaName);
        }
        
        if (index >= 0) {
            // The skill's own unlock modifier is taken off first (it is put back with the new
            // bonus), so a level-up does not count the previous bonus in the base.
            try { stats.removeModifier(index, ownKey); } catch (Exception ignored) {}
            EntityStatValue val = stats.get(index);
            if (val != null) {
                // Use the current max as the base for percentage calculation
                return val.getMax();
            }
        }
        
        // Fallback Defaults (For custom stats not in standard EntityStatType or if missing)
        if (statName.equals("dalnoria:movement_speed") || statName.equals("movement_speed")) return 5.5;
        
        return 0.0;
    }

    private static void applyStatModifier(EntityStatMap stats, String key, String statName, double value, StaticModifier.CalculationType type) {
        // Custom stats that are not EntityStats are skipped here
        if (statName.equals("mining_speed") || statName.equals("dalnoria:mining_speed") ||
            statName.equals("movement_speed") || statName.equals("dalnoria:movement_speed") ||
            statName.equals("strength") || statName.equals("defense") || 
            statName.equals("crit_chance") || statName.equals("crit_damage") || 
            statName.equals("vampirism") || statName.equals("crafting_proficiency") ||
            statName.equals("stamina_regen")) {
            return;
        }

        // The modifier always targets the stat's MAX, and the value is narrowed to float.
        Modifier mod = new StaticModifier(Modifier.ModifierTarget.MAX, type, (float)value);
        
        int index = EntityStatType.getAssetMap().getIndex(statName);
        // The lookup tries the exact id first, then the id without dalnoria:, then the old
        // CamelCase names mapped to snake_case.
        if (index < 0 && statName.startsWith("dalnoria:")) {
             String vanillaName = statName.replace("dalnoria:", "");
             index = EntityStatType.getAssetMap().getIndex(vanillaName);
        }

        // Alternative Map attempt for CamelCase (Legacy Safety)
        if (index < 0) {
            String snakeName = null;
            if (statName.equals("MiningSpeed")) snakeName = "mining_speed";
            else if (statName.equals("Strength")) snakeName = "strength";
            else if (statName.equals("Defense")) snakeName = "defense";
            else if (statName.equals("CritChance")) snakeName = "crit_chance";
            else if (statName.equals("CritDamage")) snakeName = "crit_damage";
            else if (statName.equals("Vampirism")) snakeName = "vampirism";
            else if (statName.equals("CraftingProficiency")) snakeName = "crafting_proficiency";
            else if (statName.equals("StaminaRegen")) snakeName = "stamina_regen";
            
            if (snakeName != null) {
                index =  EntityStatType.getAssetMap().getIndex(snakeName);
            }
        }

        if (index >= 0) {
            try {
                stats.putModifier(index, key, mod);
            } catch (Exception e) {
                 System.err.println("[DalnoRia] Failed to apply stat modifier: " + e.getMessage());
            }
        } else {
             System.err.println("[DalnoRia] Stat not found: " + statName);
        }
    }
    /**
     * Removes every key shape the other methods can write, for every registered stat and every
     * skill, in both lowercase and original case, because keys are built from the stat name as
     * given (applyStatModifier, scaling) or lowercased (defaults, manual). Each removal sits in
     * its own try so one missing key cannot stop the rest. The cost is stats × skills × six
     * removals.
     */
    private static void cleanupAllDalnoriaModifiers(SkillManager skillManager, EntityStatMap stats) {
        // Strategy: Iterate ALL stats and blindly remove known keys for ALL skills.
        // Also handles stats we might not strictly track in player data if they were orphaned.

        IndexedLookupTableAssetMap<String, EntityStatType> assetMap = EntityStatType.getAssetMap();
        // Covers every index the asset map has handed out. Indices without an asset are skipped.
        int max = assetMap.getNextIndex();
        
        for (int i = 0; i < max; i++) {
            EntityStatType statType = assetMap.getAsset(i);
            if (statType == null) continue;
            
            String statName = statType.getId();
            if (statName == null) continue;
            
            String normalizedStatName = statName.toLowerCase();
            
            try {
                 // 0. Default: reset explicitly so the base can be re-calculated from a clean slate
                 EntityStatValue val = stats.get(i);
                 if (val != null) {
                     // getModifier(key) returns null if not present
                     if (val.getModifier("dalnoria_default_" + normalizedStatName) != null) {
                         System.out.println("[DalnoRia DEBUG] Cleanup: Removing dalnoria_default_" + normalizedStatName);
                         stats.removeModifier(i, "dalnoria_default_" + normalizedStatName);
                     }
                     // Also original case (CamelCase compatibility)
                     if (val.getModifier("dalnoria_default_" + statName) != null) {
                         System.out.println("[DalnoRia DEBUG] Cleanup: Removing dalnoria_default_" + statName);
                         stats.removeModifier(i, "dalnoria_default_" + statName);
                     }
                 }
            } catch (Exception e) {}
                 
            // 1. Manual
            try {
                stats.removeModifier(i, "dalnoria_manual_" + normalizedStatName);
            } catch (Exception e) {}
            try {
                stats.removeModifier(i, "dalnoria_manual_" + statName); // Case sensitive fail-safe
            } catch (Exception e) {}
            try {
                // The admin override is re-applied by recalculateStats as the dalnoria_manual_
                // modifier, from the saved manual_bonus_<stat> target.
                stats.removeModifier(i, "dalnoria_admin_override_" + normalizedStatName);
            } catch (Exception e) {}

            // 2. Check all skills for their specific keys
            for (SkillDefinition skill : skillManager.getSkills()) {
                try {
                    stats.removeModifier(i, skill.getId() + "_" + normalizedStatName + "_scaling");
                } catch (Exception e) {}
                try {
                    stats.removeModifier(i, skill.getId() + "_" + statName + "_scaling");
                } catch (Exception e) {}
                
                try {
                    stats.removeModifier(i, skill.getId() + "_" + normalizedStatName + "_unlocks");
                } catch (Exception e) {}
                try {
                    stats.removeModifier(i, skill.getId() + "_" + statName + "_unlocks");
                } catch (Exception e) {}

                try {
                    stats.removeModifier(i, skill.getId() + "_" + normalizedStatName + "_unlocks_percent");
                } catch (Exception e) {}
                try {
                    stats.removeModifier(i, skill.getId() + "_" + statName + "_unlocks_percent");
                } catch (Exception e) {}
            }
        }
    }

    public static void updateXpHud(PlayerRef playerRef, Player player) {
        // Only the UUID is needed to refresh the HUD.
        if (playerRef == null) return;
        HudManager.updatePlayerHud(playerRef.getUuid());
    }
}
