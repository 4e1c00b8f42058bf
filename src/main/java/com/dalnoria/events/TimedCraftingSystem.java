/*
 * Turns progress on a player's queued crafting jobs into skill XP by comparing, every tick, each
 * job's completed count with the count seen on the previous tick. CraftingManager's job queue and
 * job fields are reached through reflection, looked up once and cached in static fields; if that
 * setup fails, tick does nothing. Per-player state maps each job object, by identity, to its last
 * seen completed count. New jobs are added, every tracked job is compared, and jobs gone from the
 * queue are dropped after one final comparison. Each positive difference goes to grantCraftingXp,
 * which applies CRAFT_ITEM triggers with recipe filters and cooldowns.
 */
package com.dalnoria.events;

import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.DalnoRia;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;
import com.dalnoria.util.RequirementChecker;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * System that monitors active crafting jobs inside CraftingManager and grants
 * XP when blocks/items have been physically produced.
 */
public class TimedCraftingSystem extends EntityTickingSystem<EntityStore> {

    private final SkillManager skillManager;

    // Diff-tracking state map. Maps Player UUID -> Map of (CraftingJob Object -> Last Known Quantity Completed)
    private final Map<UUID, Map<Object, Integer>> playerJobStates = new HashMap<>();

    /**
     * Drops all job tracking for the UUID; if that player's jobs are still queued on a later tick,
     * they are re-added at a count of 0 and their completed quantity is rewarded again.
     */
    public void removePlayer(UUID uuid) {
        playerJobStates.remove(uuid);
    }

    private static Class<?> craftingManagerClass;
    private static Class<?> craftingJobClass;
    private static Field queuedJobsField;
    private static Field jobRecipeField;
    private static Field jobQuantityCompletedField;
    /**
     * Becomes true only after every class and field lookup succeeds; while it is false, tick
     * returns at once, and each new instance retries the lookups.
     */
    private static boolean reflectionInitialized = false;

    public TimedCraftingSystem(SkillManager skillManager) {
        this.skillManager = skillManager;
        initializeReflection();
    }

    private static void initializeReflection() {
        if (reflectionInitialized)
            return;
        try {
            craftingManagerClass = Class.forName("com.hypixel.hytale.builtin.crafting.component.CraftingManager");
            craftingJobClass = Class
                    .forName("com.hypixel.hytale.builtin.crafting.component.CraftingManager$CraftingJob");

            // setAccessible lets the private queue and job fields be read directly; a missing
            // field throws here, is caught below, and leaves the flag false.
            queuedJobsField = craftingManagerClass.getDeclaredField("queuedCraftingJobs");
            queuedJobsField.setAccessible(true);

            jobRecipeField = craftingJobClass.getDeclaredField("recipe");
            jobRecipeField.setAccessible(true);

            jobQuantityCompletedField = craftingJobClass.getDeclaredField("quantityCompleted");
            jobQuantityCompletedField.setAccessible(true);

            reflectionInitialized = true;
            DalnoRia.LOGGER.at(Level.INFO).log("TimedCraftingSystem reflection initialized successfully.");
        } catch (Exception e) {
            DalnoRia.LOGGER.at(Level.SEVERE).log("Failed to initialize reflection for TimedCraftingSystem", e);
        }
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        // Ticks run one at a time because they mutate the shared, unsynchronized playerJobStates
        // HashMap and its inner maps.
        return false;
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!reflectionInitialized)
            return;

        Holder<EntityStore> holder = EntityUtils.toHolder(index, chunk);
        Player player = holder.getComponent(Player.getComponentType());
        if (player == null)
            return;

        UUIDComponent uuidComp = holder.getComponent(UUIDComponent.getComponentType());
        if (uuidComp == null)
            return;
        UUID uuid = uuidComp.getUuid();

        CraftingManager craftingManager = holder.getComponent(CraftingManager.getComponentType());
        if (craftingManager == null)
            return;

        try {
            BlockingQueue<?> queue = (BlockingQueue<?>) queuedJobsField.get(craftingManager);
            // Identity maps are used because job objects are matched by reference across ticks,
            // not by equals, so two equal jobs are still tracked separately.
            Map<Object, Integer> trackedJobs = playerJobStates.computeIfAbsent(uuid, k -> new IdentityHashMap<>());
            Set<Object> jobsCurrentlyInQueue = Collections.newSetFromMap(new IdentityHashMap<>());

            // 1. Collect current jobs and register them if they are new
            if (queue != null) {
                for (Object job : queue) {
                    jobsCurrentlyInQueue.add(job);
                    if (!trackedJobs.containsKey(job)) {
                        // A newly seen job starts at 0, so any quantity it has already completed
                        // when first seen is rewarded on this same tick.
                        trackedJobs.put(job, 0);
                    }
                }
            }

            // 2. Compare quantity completed and grant rewards
            Iterator<Map.Entry<Object, Integer>> iterator = trackedJobs.entrySet().iterator();
            // Jobs missing from the queue are still compared before removal, so items finished
            // between the previous tick and the job leaving the queue are still rewarded.
            while (iterator.hasNext()) {
                Map.Entry<Object, Integer> entry = iterator.next();
                Object job = entry.getKey();
                int lastKnownCompleted = entry.getValue();

                int currentCompleted = 0;
                try {
                    currentCompleted = jobQuantityCompletedField.getInt(job);
                } catch (Exception e) {
                    // A job whose count cannot be read is dropped without any reward.
                    iterator.remove();
                    continue;
                }

                // If newly completed items are detected since the last check, award XP!
                if (currentCompleted > lastKnownCompleted) {
                    // For example, a last known count of 1 and a current count of 3 give a
                    // difference of 2, which becomes the quantity multiplier in grantCraftingXp.
                    int diff = currentCompleted - lastKnownCompleted;
                    CraftingRecipe recipe = (CraftingRecipe) jobRecipeField.get(job);

                    // The stored count is advanced after this call even when filters, level range
                    // or cooldown block the grant, so that progress is never rewarded later.
                    grantCraftingXp(player, uuid, recipe, diff);

                    // Update our state tracker
                    entry.setValue(currentCompleted);
                }

                // 3. Cleanup finished/removed jobs from our tracker
                if (!jobsCurrentlyInQueue.contains(job)) {
                    iterator.remove();
                }
            }

        } catch (Exception e) {
            // Any reflection or cast failure ends this player's tick and is logged with only its
            // message; counts already updated earlier in the loop stay updated.
            DalnoRia.LOGGER.at(Objects.requireNonNull(Level.WARNING))
                    .log("Error in TimedCraftingSystem tick: " + e.getMessage());
        }
    }

    /**
     * Applies each CRAFT_ITEM trigger of each skill whose requirements pass and whose level range
     * holds. It returns early with no XP when the recipe is null or the player is not found in the
     * universe.
     */
    private void grantCraftingXp(Player player, @Nonnull UUID uuid, CraftingRecipe recipe, int quantity) {
        if (recipe == null)
            return;

        // The id stays "unknown" when the recipe has no primary output; otherwise the recipe id is
        // lowercased, so the list matching below only needs to lowercase the list entries.
        String recipeId = "unknown";
        if (recipe.getPrimaryOutput() != null) {
            recipeId = recipe.getId().toLowerCase();
        }

        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null)
            return;

        for (SkillDefinition skill : skillManager.getSkills()) {
            if (!RequirementChecker.checkRequirements(player, skill, "unknown"))
                continue;

            int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);

            for (SkillTrigger trigger : skill.getTriggers()) {
                if (trigger.getType() == TriggerType.CRAFT_ITEM) {

                    if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {
                        if (!matchesList(recipeId, trigger.getAllowList())
                                || matchesDeniedList(recipeId, trigger.getDenyList())) {
                            continue;
                        }

                        long currentTime = System.currentTimeMillis();
                        int triggerIndex = skill.getTriggers().indexOf(trigger);
                        String triggerKey = skill.getId() + "_craft_" + triggerIndex;

                        long lastTime = skillManager.getPlayerData(playerRef.getUuid()).getLastTriggerTime(triggerKey);
                        // Unlike the sprint handler, there is no minimum here; a cooldown of 0
                        // passes whenever the stored time is not later than now.
                        long cooldownMs = trigger.getCooldown() * 1000L;

                        // A grant blocked by the cooldown loses those items' XP, since the caller
                        // still advances its stored count.
                        if (currentTime - lastTime < cooldownMs) {
                            continue;
                        }

                        skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey, currentTime);

                        // XP scales with the number of items produced: a reward of 5 for 3 newly
                        // completed items gives 15.
                        int totalXp = trigger.getXpReward() * quantity;

                        try {
                            // The store comes from the player's current reference, and a missing
                            // or invalid reference skips only this trigger.
                            Ref<EntityStore> ref = playerRef.getReference();
                            if (ref == null || !ref.isValid())
                                continue;

                            Store<EntityStore> store = ref.getStore();
                            LevelUpUtil.grantXp(skillManager, store, player, playerRef, skill, totalXp);
                            skillManager.savePlayerData(playerRef.getUuid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty allow list allows everything; otherwise the id matches if any lowercased
     * entry is a substring of it, so "plank" matches any id containing it.
     */
    private boolean matchesList(String actual, List<String> requiredList) {
        if (requiredList == null || requiredList.isEmpty())
            return true;
        for (String req : requiredList) {
            if (actual.contains(req.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * A null or empty deny list denies nothing; otherwise any lowercased entry found as a
     * substring of the id denies the trigger.
     */
    private boolean matchesDeniedList(String actual, List<String> deniedList) {
        if (deniedList == null || deniedList.isEmpty())
            return false;
        for (String denied : deniedList) {
            if (actual.contains(denied.toLowerCase()))
                return true;
        }
        return false;
    }
}
