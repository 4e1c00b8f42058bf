/*
 * Grants skill XP after a craft completes, keyed on the crafted recipe's id. For each skill whose
 * requirements pass, every CRAFT_ITEM trigger whose level range contains the player's level is
 * filtered by allow and deny substring lists on the recipe id and by a per-trigger cooldown. A
 * trigger that passes grants XP and saves the player's data. Cooldown timestamps sit in the shared
 * player data under "_craft_" keys.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;
import com.dalnoria.util.RequirementChecker;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class SkillCraftingXpSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Post>
{
    private final SkillManager skillManager;

    public SkillCraftingXpSystem(SkillManager skillManager) {
        super(CraftRecipeEvent.Post.class);
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull CraftRecipeEvent.Post event) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, chunk);
        Player player = holder.getComponent(Player.getComponentType());
        if (player == null) return;

        // The PlayerRef comes from the entity's UUIDComponent and a universe-wide lookup rather
        // than being read as a component; a player missing from that lookup gets no XP.
        UUIDComponent uuidComp = holder.getComponent(UUIDComponent.getComponentType());
        if (uuidComp == null) return;

        UUID uuid = uuidComp.getUuid();
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null) return;

        // Extract recipe ID once
        String recipeId = "unknown";
        CraftingRecipe recipe = event.getCraftedRecipe();
        if (recipe != null) {
            recipeId = recipe.getId().toLowerCase();
        }

        for (SkillDefinition skill : skillManager.getSkills()) {
            // Passes the fixed string "unknown" in place of a held item id.
            if (!RequirementChecker.checkRequirements(player, skill, "unknown"))
                continue;

            int currentLevel = skillManager.getPlayerData(uuid).getLevel(skill);
            
            for (SkillTrigger trigger : skill.getTriggers()) {
                // Level bounds are inclusive: min 1 and max 50 covers levels 1 through 50.
                if (trigger.getType() == TriggerType.CRAFT_ITEM &&
                        currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {

                    if (!matchesList(recipeId, trigger.getAllowList()))
                        continue;
                    // Deny follows allow, so a recipe id matching both lists is skipped.
                    if (matchesDeniedList(recipeId, trigger.getDenyList()))
                        continue;

                     // Cooldown Logic
                    long currentTime = System.currentTimeMillis();
                    int triggerIndex = skill.getTriggers().indexOf(trigger);
                    // Keys look like "<skillId>_craft_<index>", so crafting cooldowns stay apart
                    // from place, chat and interact ones for the same skill.
                    String triggerKey = skill.getId() + "_craft_" + triggerIndex;
                    long lastTime = skillManager.getPlayerData(uuid).getLastTriggerTime(triggerKey);
                    long cooldownMs = trigger.getCooldown() * 1000L;
                    
                    // A 2-second cooldown means 2000 ms: crafts at 1000 and at 2500, 1500 ms
                    // apart, grant XP only the first time. Unlike interact, a zero cooldown is not
                    // raised to a floor.
                    if (currentTime - lastTime < cooldownMs) {
                         continue;
                    }
                    
                    skillManager.getPlayerData(uuid).setLastTriggerTime(triggerKey, currentTime);
                    LevelUpUtil.grantXp(skillManager, store, player, playerRef, skill, trigger.getXpReward());
                    skillManager.savePlayerData(uuid);
                }
            }
        }
    }

    /**
     * Any allow entry, lowercased, that occurs in the recipe id admits it; a null or empty list
     * admits every recipe.
     */
    private boolean matchesList(String actual, List<String> requiredList) {
        if (requiredList == null || requiredList.isEmpty()) return true;
        for (String req : requiredList) {
            if (actual.contains(req.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * A null or empty deny list rejects nothing; otherwise any contained entry rejects the recipe.
     */
    private boolean matchesDeniedList(String actual, List<String> deniedList) {
        if (deniedList == null || deniedList.isEmpty()) return false;
        for (String denied : deniedList) {
            if (actual.contains(denied.toLowerCase())) return true;
        }
        return false;
    }
}
