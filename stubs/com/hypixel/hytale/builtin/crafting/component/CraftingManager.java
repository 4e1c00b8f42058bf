// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A player's timed crafting: a queue of jobs, each completing one item at a time. */
public class CraftingManager {
    private static final ComponentType<EntityStore, CraftingManager> TYPE = new ComponentType<>(CraftingManager.class);

    private final BlockingQueue<CraftingJob> queuedCraftingJobs = new LinkedBlockingQueue<>();

    public static ComponentType<EntityStore, CraftingManager> getComponentType() {
        return TYPE;
    }

    public void queue(CraftingRecipe recipe, int quantity) {
        queuedCraftingJobs.add(new CraftingJob(recipe, quantity));
    }

    /** Completes one more item of the first job; a finished job leaves the queue. Returns that job, or null. */
    public CraftingJob progress() {
        CraftingJob job = queuedCraftingJobs.peek();
        if (job == null) return null;
        job.quantityCompleted++;
        if (job.quantityCompleted >= job.quantity) queuedCraftingJobs.poll();
        return job;
    }

    public static class CraftingJob {
        private final CraftingRecipe recipe;
        private final int quantity;
        private int quantityCompleted;

        CraftingJob(CraftingRecipe recipe, int quantity) {
            this.recipe = recipe;
            this.quantity = quantity;
        }

        public CraftingRecipe getRecipe() {
            return recipe;
        }
    }
}
