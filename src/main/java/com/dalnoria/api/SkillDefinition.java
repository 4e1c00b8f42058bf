/*
 * Holds one skill's configuration: the XP curve (baseXp, multiplier, maxLevel), triggers,
 * requirements, unlocks, locked items, stat scaling factors and mechanic IDs. A definition can be
 * built by the reflective no-arg constructor, the id/name constructor or the copy constructor, and
 * validate then replaces non-positive numbers and null collections with defaults. Each collection
 * getter creates an empty collection when the field is null and returns the live one, so callers
 * can edit it in place, while the setters store the given reference. getXpForLevel turns baseXp
 * and multiplier into the cumulative XP needed for a level.
 */
package com.dalnoria.api;

import com.dalnoria.api.unlock.SkillUnlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Represents the definition of a skill.
 * This class holds the configuration for XP progression, triggers, requirements, and unlocks.
 * It uses a constructor-based deserialization pattern with private fields and getters.
 */
public class SkillDefinition {
    /**
     * Has no setter; only the constructors or deserialization set it.
     */
    private String id;
    private String displayName;
    private String description;
    private double baseXp;
    private double multiplier;
    private int maxLevel;
    private List<SkillTrigger> triggers;
    private List<SkillRequirement> requirements;
    private List<SkillUnlock> unlocks;
    private List<LockedItem> lockedItems;
    /**
     * Field initializers run for every constructor; the copy constructor then overwrites these two
     * with copies.
     */
    private Map<String, Double> statScaling = new HashMap<>();
    private java.util.Set<String> mechanics = new java.util.HashSet<>();

    /**
     * Default constructor for deserialization (Gson/reflection).
     */
    private SkillDefinition() {
        // These defaults stay when deserialization omits a field, and validate reapplies the same
        // values when a loaded number is non-positive.
        this.baseXp = 50.0;
        this.multiplier = 2.0;
        this.maxLevel = 100;
        this.triggers = new ArrayList<>();
        this.requirements = new ArrayList<>();
        this.unlocks = new ArrayList<>();
        this.lockedItems = new ArrayList<>();
    }

    /**
     * Create a skill definition programmatically.
     */
    public SkillDefinition(String id, String displayName) {
        // Chains to the private constructor so programmatic definitions get the same defaults as
        // deserialized ones.
        this();
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Copy constructor for deep cloning.
     */
    public SkillDefinition(SkillDefinition other) {
        // Strings are immutable, so sharing these references is enough.
        this.id = other.id;
        this.displayName = other.displayName;
        this.description = other.description;
        this.baseXp = other.baseXp;
        this.multiplier = other.multiplier;
        this.maxLevel = other.maxLevel;

        // Each list is rebuilt with element copies, so editing a trigger or requirement on the
        // clone leaves the source untouched; a null list in the source becomes an empty one.
        this.triggers = new ArrayList<>();
        if (other.triggers != null) {
            for (SkillTrigger t : other.triggers) {
                this.triggers.add(new SkillTrigger(t));
            }
        }

        this.requirements = new ArrayList<>();
        if (other.requirements != null) {
            for (SkillRequirement r : other.requirements) {
                this.requirements.add(new SkillRequirement(r));
            }
        }

        this.unlocks = new ArrayList<>();
        if (other.unlocks != null) {
            for (SkillUnlock u : other.unlocks) {
                this.unlocks.add(new SkillUnlock(u));
            }
        }

        this.lockedItems = new ArrayList<>();
        if (other.lockedItems != null) {
            for (LockedItem l : other.lockedItems) {
                // Rebuilt from its item ID and level rather than shared with the source.
                this.lockedItems.add(new LockedItem(l.getItemId(), l.getLevel()));
            }
        }

        // A shallow map copy is enough because the String keys and Double values are immutable.
        this.statScaling = other.statScaling != null ? new HashMap<>(other.statScaling) : new HashMap<>();
        this.mechanics = other.mechanics != null ? new java.util.HashSet<>(other.mechanics) : new java.util.HashSet<>();
    }

    /**
     * Validates and applies default values for missing fields.
     */
    public void validate() {
        // Non-positive values are reset rather than rejected, so a definition loaded with baseXp 0
        // gets 50 and never yields an all-zero XP curve.
        if (this.baseXp <= 0.0)
            this.baseXp = 50.0;
        if (this.multiplier <= 0.0)
            this.multiplier = 2.0;
        if (this.maxLevel <= 0)
            this.maxLevel = 100;
        if (this.triggers == null)
            this.triggers = new ArrayList<>();
        if (this.requirements == null)
            this.requirements = new ArrayList<>();
        if (this.unlocks == null)
            this.unlocks = new ArrayList<>();
        if (this.lockedItems == null)
            this.lockedItems = new ArrayList<>();
        if (this.statScaling == null)
            this.statScaling = new HashMap<>();
        if (this.mechanics == null)
            this.mechanics = new java.util.HashSet<>();
    }

    // ==================== Locked Items ====================

    /**
     * Get items that are locked by this skill.
     */
    @Nonnull
    public List<LockedItem> getLockedItems() {
        // A null list, for example after setLockedItems(null), is replaced here so callers never
        // see null.
        if (lockedItems == null) {
            lockedItems = new ArrayList<>();
        }
        return lockedItems;
    }

    public void setLockedItems(List<LockedItem> lockedItems) {
        // Stores the caller's list itself, so later changes to that list show through; null is
        // allowed until the next getter call.
        this.lockedItems = lockedItems;
    }

    public void addLockedItem(String itemId, int minLevel) {
        if (this.lockedItems == null)
            this.lockedItems = new ArrayList<>();
        this.lockedItems.add(new LockedItem(itemId, minLevel));
    }

    // ==================== Getters ====================

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        // Null becomes an empty string so callers can display it without a null check.
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getBaseXp() {
        return baseXp;
    }

    public void setBaseXp(double baseXp) {
        this.baseXp = baseXp;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    // ==================== Stat Scaling ====================

    /**
     * Gets the stat scaling factors for this skill.
     * 
     * @return Map of stat ID to scaling factor
     */
    @Nonnull
    public Map<String, Double> getStatScaling() {
        if (statScaling == null) {
            statScaling = new HashMap<>();
        }
        return statScaling;
    }

    public void setStatScaling(Map<String, Double> statScaling) {
        this.statScaling = statScaling;
    }

    public void addStatScaling(String stat, double factor) {
        if (this.statScaling == null)
            this.statScaling = new HashMap<>();
        this.statScaling.put(stat, factor);
    }

    /**
     * Gets the set of mechanics this skill enables.
     * 
     * @return Set of mechanic IDs
     */
    @Nonnull
    public java.util.Set<String> getMechanics() {
        if (mechanics == null) {
            mechanics = new java.util.HashSet<>();
        }
        return mechanics;
    }

    public void setMechanics(java.util.Set<String> mechanics) {
        this.mechanics = mechanics;
    }

    public void addMechanic(String mechanic) {
        if (this.mechanics == null)
            this.mechanics = new java.util.HashSet<>();
        this.mechanics.add(mechanic);
    }

    /**
     * Calculate total XP required to reach a specific level.
     *
     * @param level Target level
     * @return Total XP required
     */
    public long getXpForLevel(int level) {
        // Level 1 and below need no XP, which also covers 0 and negative input.
        if (level <= 1)
            return 0;

        // Sums the terms for every level below the target. With the defaults baseXp 50 and
        // multiplier 2, level 3 needs floor(50*1^2) + floor(50*2^2) = 50 + 200 = 250.
        long total = 0;
        for (int i = 1; i < level; i++) {
            // Each level below the target adds floor(baseXp * (i^multiplier))
            total += (long) Math.floor(baseXp * Math.pow(i, multiplier));
            // Cap at Long.MAX_VALUE as soon as the sum overflows, before a later term wraps it
            // back to a small positive value.
            if (total < 0)
                return Long.MAX_VALUE;
        }
        return total;
    }

    @Nonnull
    public List<SkillTrigger> getTriggers() {
        if (triggers == null)
            triggers = new ArrayList<>();
        return triggers;
    }

    public void setTriggers(List<SkillTrigger> triggers) {
        this.triggers = triggers;
    }

    /**
     * Appends without checking for duplicates, so the same trigger can be added twice.
     */
    public void addTrigger(SkillTrigger trigger) {
        if (this.triggers == null)
            this.triggers = new ArrayList<>();
        this.triggers.add(trigger);
    }

    @Nonnull
    public List<SkillRequirement> getRequirements() {
        if (requirements == null)
            requirements = new ArrayList<>();
        return requirements;
    }

    public void setRequirements(List<SkillRequirement> requirements) {
        this.requirements = requirements;
    }

    public void addRequirement(SkillRequirement requirement) {
        if (this.requirements == null)
            this.requirements = new ArrayList<>();
        this.requirements.add(requirement);
    }

    @Nonnull
    public List<SkillUnlock> getUnlocks() {
        if (unlocks == null)
            unlocks = new ArrayList<>();
        return unlocks;
    }

    public void setUnlocks(List<SkillUnlock> unlocks) {
        this.unlocks = unlocks;
    }

    public void addUnlock(SkillUnlock unlock) {
        if (this.unlocks == null)
            this.unlocks = new ArrayList<>();
        this.unlocks.add(unlock);
    }
}
