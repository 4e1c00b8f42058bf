/*
 * Gives a player a chance at a bonus copy of a crafted recipe's primary output once crafting has
 * finished. The chance is the player's crafting_proficiency stat, with player data looked up by
 * display name. The bonus goes straight into the inventory storage, and the player gets a chat
 * message.
 */
package com.dalnoria.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.DalnoRia;
import com.dalnoria.data.PlayerData;

import javax.annotation.Nonnull;

public class ProficiencyCraftingSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Post> {

    public ProficiencyCraftingSystem() {
        super(CraftRecipeEvent.Post.class);
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Archetype.empty();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull CraftRecipeEvent.Post event) {
        if (!archetypeChunk.getArchetype().contains(Player.getComponentType())) return;
        Player player = archetypeChunk.getComponent(index, Player.getComponentType());
        if (player == null) return;

        PlayerData data = DalnoRia.getInstance().getSkillManager().getPlayerData(player.getDisplayName());
        if (data == null) return;

        double proficiency = data.getCustomStat("crafting_proficiency");
        if (proficiency <= 0) return;

        // nextDouble is uniform in [0, 1), so a proficiency of 0.3 succeeds about 30% of the time,
        // and any value of 1 or more always succeeds.
        if (java.util.concurrent.ThreadLocalRandom.current().nextDouble() < proficiency) {
            // Give extra output
            Inventory inventory = player.getInventory();
            com.hypixel.hytale.server.core.inventory.MaterialQuantity result = event.getCraftedRecipe().getPrimaryOutput();
            // Recipes with no primary output, or whose output yields no item stack, give nothing
            // and send no message.
            if (result != null) {
                com.hypixel.hytale.server.core.inventory.ItemStack extra = result.toItemStack();
                if (extra != null) {
                    // The bonus repeats the whole craft: an output of 2 items crafted 3 times adds
                    // 2 × 3 = 6 more items, not just one.
                    com.hypixel.hytale.server.core.inventory.ItemStack toAdd = new com.hypixel.hytale.server.core.inventory.ItemStack(
                        extra.getItemId(), 
                        extra.getQuantity() * event.getQuantity()
                    );
                    inventory.getStorage().addItemStack(toAdd);
                    player.sendMessage(com.hypixel.hytale.server.core.Message.raw("Crafting Proficiency! Double Drops!"));
                }
            }
        }
    }
}
