/*
 * Blocks crafting of recipes whose primary output item is locked behind a skill level the player
 * has not reached. Running on the pre-craft event, it reads the output item id and scans every
 * skill's locked items for a case-insensitive match. On the first lock above the player's level it
 * cancels the event and sends a red warning notification. Recipes without a readable primary
 * output are left alone.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.dalnoria.api.LockedItem;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.manager.SkillManager;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Handles crafting restrictions for items based on skill levels.
 * Hooks into CraftRecipeEvent.Pre.
 */
public class SkillCraftingSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {

    private final SkillManager skillManager;

    public SkillCraftingSystem(SkillManager skillManager) {
        super(CraftRecipeEvent.Pre.class);
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Every entity matches; only those with a PlayerRef are handled.
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull CraftRecipeEvent.Pre event) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, chunk);
        // Only PlayerRef is needed here, for the UUID and the notification's packet handler; no
        // Player component is read.
        PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }

        String outputItem = "";
        CraftingRecipe recipe = event.getCraftedRecipe();
        
        if (recipe != null) {
            MaterialQuantity primaryOutput = recipe.getPrimaryOutput();
            if (primaryOutput != null && primaryOutput.getItemId() != null) {
                outputItem = primaryOutput.getItemId().toLowerCase();
            }
        }

        // Empty means no recipe or no output id, so there is nothing to check against locks.
        if (outputItem.isEmpty()) {
            return;
        }

        for (SkillDefinition skill : skillManager.getSkills()) {
            for (LockedItem locked : skill.getLockedItems()) {
                // outputItem is already lowercased, and equalsIgnoreCase makes the match
                // independent of how the lock id is cased.
                if (locked.getItemId().equalsIgnoreCase(outputItem)) {
                    int minLevel = locked.getLevel();
                    int playerLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);

                    // Example: with lock level 15, player level 14 cancels the craft; at 15 it
                    // proceeds.
                    if (playerLevel < minLevel) {
                        event.setCancelled(true);

                        NotificationUtil.sendNotification(playerRef.getPacketHandler(), 
                                Message.raw("Crafting Locked"), 
                                Message.raw("Requires " + skill.getDisplayName() + " Level " + minLevel).color(Color.RED), 
                                (String) null, NotificationStyle.Warning);
                        
                        // Stops at the first blocking lock, so each attempt sends at most one
                        // notification.
                        return;
                    }
                }
            }
        }
    }
}
