// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

/** An entity crafts a recipe. */
public abstract class CraftRecipeEvent extends CancellableEcsEvent {
    private final CraftingRecipe craftedRecipe;
    private final int quantity;

    protected CraftRecipeEvent(CraftingRecipe craftedRecipe, int quantity) {
        this.craftedRecipe = craftedRecipe;
        this.quantity = quantity;
    }

    public CraftingRecipe getCraftedRecipe() {
        return craftedRecipe;
    }

    public int getQuantity() {
        return quantity;
    }

    /** Before the craft; cancelling it stops the craft. */
    public static class Pre extends CraftRecipeEvent {
        public Pre(CraftingRecipe recipe, int quantity) {
            super(recipe, quantity);
        }
    }

    /** After the craft. */
    public static class Post extends CraftRecipeEvent {
        public Post(CraftingRecipe recipe, int quantity) {
            super(recipe, quantity);
        }
    }
}
