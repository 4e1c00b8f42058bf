/*
 * Reacts to block-break events from players: it enforces skill level locks on the held tool and
 * the broken block, grants skill XP for matching BLOCK_BREAK and INTERACT triggers, and then
 * applies bonus-drop and durability effects taken from the player's custom stats. Data flows from
 * the event through SkillManager's skill definitions and per-player PlayerData, with
 * RequirementChecker gating each skill and LevelUpUtil applying the XP. Cooldown timestamps live
 * in PlayerData under keys built from the skill id and trigger position, and the player's data is
 * saved after each XP grant. A failed lock cancels the event and ends handling before any drops or
 * durability changes.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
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
import com.dalnoria.util.RequirementChecker;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class BlockBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    private final SkillManager skillManager;

    public BlockBreakSystem(SkillManager skillManager) {
        super(BreakBlockEvent.class);
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity; non-players are filtered out in handle by the Player and PlayerRef
        // component check.
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull BreakBlockEvent event) {

        Holder<EntityStore> holder = EntityUtils.toHolder(index, chunk);
        Player player = holder.getComponent(Player.getComponentType());
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
        // Both components are needed later: Player for messages and inventory, PlayerRef for the
        // UUID that keys PlayerData and for the notification packet handler.
        if (player == null || playerRef == null)
            return;

        // Lowercased so allow, deny and xpValues lookups can match on lowercase text.
        String blockName = event.getBlockType().getId().toLowerCase();

        // 1. Check Locked Items / Blocks
        // "Locked Items" in config are lists of Items OR Blocks that require a level.
        // Both the item in hand and the block being broken are checked.

        String heldItem = "";
        ItemStack itemInHand = event.getItemInHand();
        if (itemInHand != null && itemInHand.getItemId() != null) {
            heldItem = itemInHand.getItemId().toLowerCase();
        }

        // Locks are checked inside the per-skill loop, so skills earlier in getSkills() may
        // already have granted XP before a later skill's lock cancels the event and returns.
        for (SkillDefinition skill : skillManager.getSkills()) {
            for (LockedItem locked : skill.getLockedItems()) {
                // Check held item (Tools)
                if (locked.getItemId().equalsIgnoreCase(heldItem)) {
                    int requiredLevel = locked.getLevel();
                    // getLevel(skill) uses the skill's own curve and clamps to its max level when
                    // that is above 0.
                    int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
                    if (currentLevel < requiredLevel) {
                        event.setCancelled(true);
                        player.sendMessage(Message.raw("You need " + skill.getDisplayName() + " Level " + requiredLevel
                                + " to use this item!"));
                        return; // Stop processing if locked
                    }
                }
                // Check Blocks (Break)
                if (locked.getItemId().equalsIgnoreCase(blockName)) {
                    int requiredLevel = locked.getLevel();
                    int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
                    if (currentLevel < requiredLevel) {
                        event.setCancelled(true);
                        player.sendMessage(Message.raw("You need " + skill.getDisplayName() + " Level " + requiredLevel
                                + " to break this block!"));
                        return;
                    }
                }
            }

            // 2. Check Generic Requirements
            boolean reqMet = RequirementChecker.checkRequirements(player, skill, heldItem);
            // A failed requirement skips only this skill's XP; other skills and the bonus-drop and
            // durability steps still run.
            if (!reqMet)
                continue;

            // 3. Grant XP if matching BLOCK_BREAK or INTERACT trigger
            int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
            // The level used for the min/max range is read once per skill, so XP granted by an
            // earlier trigger in this loop does not move later triggers into or out of range.
            for (SkillTrigger trigger : skill.getTriggers()) {
                if (trigger.getType() == TriggerType.BLOCK_BREAK || trigger.getType() == TriggerType.INTERACT) {
                    // Check Min/Max Level
                    if (currentLevel < trigger.getMinLevel() || currentLevel > trigger.getMaxLevel())
                        continue;

                    // Allow/Deny lists
                    if (!matchesList(blockName, trigger.getAllowList()))
                        continue;
                    // Allow and deny entries match by substring, so a deny entry "log" blocks
                    // "oak_log" even when an allow entry also matches it.
                    if (matchesDeniedList(blockName, trigger.getDenyList()))
                        continue;

                    if (trigger.getType() == TriggerType.INTERACT) {
                        System.out.println("[DalnoRia DEBUG] Granting INTERACT XP via BlockBreak for: " + blockName);
                    }

                    // Check Cooldown
                    long currentTime = System.currentTimeMillis();
                    // The key depends on the trigger's position in the list, so reordering a
                    // skill's triggers changes which stored timestamp each trigger reads.
                    int triggerIndex = skill.getTriggers().indexOf(trigger);
                    String triggerKey = skill.getId() + "_block_" + triggerIndex;

                    long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(triggerKey);
                    // Cooldown is in seconds; for example 5 becomes 5000 ms. With no stored time
                    // the last time is 0, so a trigger's first firing always passes.
                    long cooldownMs = trigger.getCooldown() * 1000L;

                    if (currentTime - lastTime < cooldownMs) {
                        continue;
                    }

                    // The timestamp is stored before XP is granted, so the cooldown starts even if
                    // the grant changes nothing.
                    skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey, currentTime);

                    // xpValues is Map<String, Integer>
                    int xp = trigger.getXpReward();

                    // Without xpValues the trigger's flat reward is used; an exact block id match
                    // wins over a substring match.
                    if (trigger.getXpValues() != null && !trigger.getXpValues().isEmpty()) {
                        if (trigger.getXpValues().containsKey(blockName)) {
                            xp = trigger.getXpValues().get(blockName);
                        } else {
                            // Support partial matches or tags
                            for (Map.Entry<String, Integer> entry : trigger.getXpValues().entrySet()) {
                                // Substring fallback takes the first key the map iterates that
                                // appears in the block id, e.g. key "ore" with value 10 gives
                                // "iron_ore" 10 XP; keys are lowercased here but not in the exact
                                // lookup above.
                                if (blockName.contains(entry.getKey().toLowerCase())) {
                                    xp = entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                    // Grants and saves once per matching trigger, so a block matching two triggers
                    // of one skill awards XP and saves twice.
                    LevelUpUtil.grantXp(skillManager, store, player, playerRef, skill, xp);
                    skillManager.savePlayerData(playerRef.getUuid());
                }
            }
        }

        // --- Bonus Drops ---
        if (skillManager != null) { // Safety check
            // From here on nothing depends on XP or requirements; these effects apply to every
            // uncancelled break by a player.
            PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
            if (data != null) {
                double bonusDropChance = data.getCustomStat("dalnoria:bonus_drop_chance");
                if (bonusDropChance > 0) {
                    // The stat is a probability per break: 0.25 gives about a 25% chance, and 1.0
                    // or more always drops.
                    if (Math.random() < bonusDropChance) {
                        // Offsets the block's corner position by half a block on each axis so
                        // drops spawn at its centre.
                        Vector3d dropPos = event.getTargetBlock().toVector3d().add(0.5, 0.5, 0.5);

                        String itemId = null;
                        String dropListId = null;
                        int quantity = 1;

                        // Breaking data is preferred over harvest data; for harvest the quantity
                        // stays at 1.
                        BlockGathering gathering = event.getBlockType().getGathering();
                        if (gathering != null) {
                            if (gathering.getBreaking() != null) {
                                itemId = gathering.getBreaking().getItemId();
                                dropListId = gathering.getBreaking().getDropListId();
                                quantity = gathering.getBreaking().getQuantity();
                            } else if (gathering.getHarvest() != null) {
                                itemId = gathering.getHarvest().getItemId();
                                dropListId = gathering.getHarvest().getDropListId();
                            }
                        }

                        List<ItemStack> drops = BlockHarvestUtils.getDrops(event.getBlockType(), quantity,
                                itemId, dropListId);

                        if (!drops.isEmpty()) {
                            // New drop entities go through the command buffer rather than straight
                            // into the store while the event is being handled.
                            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(store, drops, dropPos,
                                    Objects.requireNonNull(Vector3f.ZERO));
                            commandBuffer.addEntities(holders, AddReason.SPAWN);

                            // Visual feedback
                            NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                                    Message.raw("Bonus Drop!"), Message.raw("You found extra items!"), (String) null,
                                    NotificationStyle.Success);
                        }
                    }
                }

                // --- Durability Modifier (Tooling) ---
                double durabilityModifier = data.getCustomStat("dalnoria:durability_modifier");
                // Positive values repair the tool and negative values wear it; 0 leaves it
                // untouched.
                if (durabilityModifier != 0) {
                    Inventory inv = player.getInventory();
                    // Reads the inventory's hand item, not the event's item, since this is the
                    // stack that gets written back.
                    ItemStack item = inv.getItemInHand();

                    // Check if item exists
                    if (item != null) {
                        // Check if item has durability
                        if (item.getMaxDurability() > 0) {
                            double current = item.getDurability();
                            double change = 0;

                            if (durabilityModifier > 0) {
                                // REPAIR LOGIC
                                double repairAmount = durabilityModifier;

                                // Probabilistic for small values
                                if (repairAmount < 1.0) {
                                    // A modifier below 1 gives a chance of healing one point, e.g.
                                    // 0.4 gives 40%, and only when the tool is not already at full
                                    // durability.
                                    if (Math.random() < repairAmount) {
                                        if (current < item.getMaxDurability())
                                            change = 1; // Heal one point
                                    }
                                } else {
                                    // Integer component + probabilistic remainder
                                    int flatRepair = (int) repairAmount;
                                    // For example 2.3 gives 2 guaranteed points plus a 30% chance
                                    // of a third.
                                    double remainder = repairAmount - flatRepair;

                                    change = flatRepair; // Guaranteed heal for full units
                                    if (Math.random() < remainder) {
                                        change += 1; // Remainder heal chance
                                    }

                                    // Cap at max
                                    if (current + change > item.getMaxDurability()) {
                                        // Keeps the repaired value at or below max durability,
                                        // e.g. current 99, max 100, change 3 becomes 1.
                                        change = item.getMaxDurability() - current;
                                    }
                                }

                            } else {
                                // DAMAGE LOGIC
                                double damageAmount = Math.abs(durabilityModifier);

                                // Damage mirrors repair: -0.4 gives a 40% chance of losing one
                                // point, and -1.5 loses 1 point plus a 50% chance of one more.
                                if (damageAmount < 1.0) {
                                    if (Math.random() < damageAmount) {
                                        change = -1;
                                    }
                                } else {
                                    int flatDamage = (int) damageAmount;
                                    double remainder = damageAmount - flatDamage;

                                    change = -flatDamage;
                                    if (Math.random() < remainder) {
                                        change -= 1;
                                    }
                                }

                                // Floor at 0
                                if (current + change < 0)
                                    change = -current;
                            }

                            if (change != 0) {
                                // The changed stack must be placed back into a slot for the change
                                // to take effect.
                                ItemStack newItem = item.withDurability(current + change);
                                byte slot = inv.getActiveHotbarSlot();
                                // The active hotbar slot is tried first and then the active tools
                                // slot; if neither is active (-1) the durability change is
                                // dropped.
                                if (slot != -1) {
                                    inv.getHotbar().setItemStackForSlot((short) slot, newItem);
                                } else {
                                    // Try tools slot
                                    byte toolSlot = inv.getActiveToolsSlot();
                                    if (toolSlot != -1) {
                                        inv.getTools().setItemStackForSlot((short) toolSlot, newItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean matchesList(String actual, List<String> requiredList) {
        // A null or empty allow list lets every block through.
        if (requiredList == null || requiredList.isEmpty())
            return true; // Empty allow list allows everything

        for (String req : requiredList) {
            // The entry is lowercased before the substring test; actual is already lowercase
            // because the caller passes the lowercased block id.
            if (actual.contains(req.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesDeniedList(String actual, List<String> deniedList) {
        // A null or empty deny list blocks nothing.
        if (deniedList == null || deniedList.isEmpty())
            return false;

        for (String denied : deniedList) {
            if (actual.contains(denied.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
