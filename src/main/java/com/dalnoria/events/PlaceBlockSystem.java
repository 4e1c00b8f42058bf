/*
 * Awards skill XP when a player places a block, using the id of the item in hand as the block
 * name. For each skill whose requirements pass, every PLACE_BLOCK trigger whose level range
 * contains the player's level goes through three filters: its allow and deny substring lists, then
 * a per-trigger cooldown. A trigger that passes grants XP and saves the player's data. Cooldown
 * timestamps live in the shared player data under keys built from the skill id and the trigger's
 * position.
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
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;
import com.dalnoria.util.RequirementChecker;

import java.util.List;

import javax.annotation.Nonnull;

public class PlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    private final SkillManager skillManager;

    public PlaceBlockSystem(SkillManager skillManager) {
        super(PlaceBlockEvent.class);
        this.skillManager = skillManager;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity; handle itself drops events from entities lacking a Player or
        // PlayerRef component.
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, chunk);
        Player player = holder.getComponent(Player.getComponentType());
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());

        if (player == null || playerRef == null)
            return;

        // Both strings stay "unknown" when no item is held, so a non-empty allow list then admits
        // only entries contained in that word, while triggers without an allow list still fire.
        String blockName = "unknown";
        String heldItem = "unknown";
        ItemStack item = event.getItemInHand();
        if (item != null && item.getItemId() != null) {
            blockName = item.getItemId().toLowerCase();
            heldItem = blockName;
        }

        for (SkillDefinition skill : skillManager.getSkills()) {
            if (!RequirementChecker.checkRequirements(player, skill, heldItem)) {
                continue;
            }

            int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);
            
            for (SkillTrigger trigger : skill.getTriggers()) {
                // Both bounds are inclusive: a trigger with min 5 and max 10 fires at levels 5
                // through 10.
                if (trigger.getType() == TriggerType.PLACE_BLOCK &&
                        currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {

                    // Check Allow/Deny Lists
                    if (!matchesList(blockName, trigger.getAllowList()))
                        continue;
                    // Deny is checked after allow, so a name matching both lists is rejected.
                    if (matchesDeniedList(blockName, trigger.getDenyList()))
                        continue;

                     // Cooldown Logic
                    long currentTime = System.currentTimeMillis();
                    int triggerIndex = skill.getTriggers().indexOf(trigger);
                    // Position in the trigger list keeps keys distinct per trigger, e.g. skill id
                    // "farming" at index 2 gives "farming_place_2"; the "_place_" part keeps these
                    // apart from other event types' keys.
                    String triggerKey = skill.getId() + "_place_" + triggerIndex;
                    long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(triggerKey);
                    long cooldownMs = trigger.getCooldown() * 1000L;
                    
                    // With a 5-second cooldown (5000 ms), a last trigger at 10000 and now 13000
                    // gives 3000 < 5000, so this trigger is skipped.
                    if (currentTime - lastTime < cooldownMs) {
                         continue;
                    }
                    
                    // The timestamp is stored before XP is granted, and the save call comes after
                    // both changes.
                    skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey, currentTime);
                    LevelUpUtil.grantXp(skillManager, store, player, playerRef, skill, trigger.getXpReward());
                    skillManager.savePlayerData(playerRef.getUuid());
                }
            }
        }
    }

    /**
     * A missing or empty allow list admits everything; otherwise any entry, lowercased, that
     * occurs in the name admits it, e.g. "log" matches "oak_log".
     */
    private boolean matchesList(String actual, List<String> requiredList) {
        if (requiredList == null || requiredList.isEmpty()) return true;
        for (String req : requiredList) {
            if (actual.contains(req.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Mirror of matchesList with the opposite default: a missing or empty deny list rejects
     * nothing.
     */
    private boolean matchesDeniedList(String actual, List<String> deniedList) {
        if (deniedList == null || deniedList.isEmpty()) return false;
        for (String denied : deniedList) {
            if (actual.contains(denied.toLowerCase())) return true;
        }
        return false;
    }
}
