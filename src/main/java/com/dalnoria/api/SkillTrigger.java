/*
 * Describes one way of earning XP: a TriggerType, allow and deny lists of IDs, per-ID XP values, a
 * flat xpReward, a cooldown, a level range and a movement flag. The two non-copy constructors set
 * the same defaults (empty collections, zero cooldown, levels 0 to Integer.MAX_VALUE, zero reward,
 * no movement needed); the no-arg one leaves type null. addXpValue keeps xpValues and the allow
 * list in step, and the collection getters create and return the live collection.
 */
package com.dalnoria.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a trigger that awards XP for a specific action or event.
 * Triggers can be filtered by allow-lists and deny-lists, and have a
 * cooldown period.
 */
public class SkillTrigger {
    private TriggerType type;
    private List<String> allowList;
    private List<String> denyList;
    private Map<String, Integer> xpValues; // lower-cased ID -> XP
    private long cooldown;
    private int minLevel;
    /**
     * Defaults to Integer.MAX_VALUE, the widest possible upper bound, so no cap applies unless one
     * is set.
     */
    private int maxLevel;
    private int xpReward;
    private boolean requiresMovement;

    /**
     * Leaves type null, unlike the TriggerType constructor; setType must supply it.
     */
    public SkillTrigger() {
        this.allowList = new ArrayList<>();
        this.denyList = new ArrayList<>();
        this.xpValues = new HashMap<>();
        this.cooldown = 0L;
        this.minLevel = 0;
        this.maxLevel = Integer.MAX_VALUE;
        this.xpReward = 0;
        this.requiresMovement = false;
    }

    /**
     * Constructor with type.
     */
    public SkillTrigger(TriggerType type) {
        this.type = type;
        this.allowList = new ArrayList<>();
        this.denyList = new ArrayList<>();
        this.xpValues = new HashMap<>();
        this.cooldown = 0L;
        this.minLevel = 0;
        this.maxLevel = Integer.MAX_VALUE;
        this.xpReward = 0;
        this.requiresMovement = false;
    }

    /**
     * Copy constructor for deep cloning.
     */
    public SkillTrigger(SkillTrigger other) {
        this.type = other.type;
        this.allowList = other.allowList != null ? new ArrayList<>(other.allowList) : new ArrayList<>();
        this.denyList = other.denyList != null ? new ArrayList<>(other.denyList) : new ArrayList<>();
        // A HashMap copy is enough since the String keys and Integer values are immutable.
        this.xpValues = other.xpValues != null ? new HashMap<>(other.xpValues) : new HashMap<>();
        this.cooldown = other.cooldown;
        this.minLevel = other.minLevel;
        this.maxLevel = other.maxLevel;
        this.xpReward = other.xpReward;
        this.requiresMovement = other.requiresMovement;
    }

    public TriggerType getType() {
        return type;
    }

    public void setType(TriggerType type) {
        this.type = type;
    }

    public int getXpReward() {
        return xpReward;
    }

    public void setXpReward(int xpReward) {
        this.xpReward = xpReward;
    }

    public Map<String, Integer> getXpValues() {
        if (xpValues == null)
            xpValues = new HashMap<>();
        return xpValues;
    }

    public void setXpValues(Map<String, Integer> xpValues) {
        this.xpValues = xpValues;
    }

    public void addXpValue(String id, int xp) {
        if (this.xpValues == null)
            this.xpValues = new HashMap<>();
        // The XP key is lower-cased, but the allow list below gets the id exactly as passed and is
        // checked case-sensitively: addXpValue("Stone", 5) stores key "stone" and adds "Stone" to
        // the allow list.
        this.xpValues.put(id.toLowerCase(), xp);
        // Also ensure it's in the allow list
        if (!getAllowList().contains(id))
            this.allowList.add(id);
    }

    public List<String> getAllowList() {
        if (allowList == null)
            allowList = new ArrayList<>();
        return allowList;
    }

    /**
     * Stores the given list itself, not a copy, so the caller's later changes show through.
     */
    public void setAllowList(List<String> allowList) {
        this.allowList = allowList;
    }

    public List<String> getDenyList() {
        if (denyList == null)
            denyList = new ArrayList<>();
        return denyList;
    }

    public void setDenyList(List<String> denyList) {
        this.denyList = denyList;
    }

    public long getCooldown() {
        return cooldown;
    }

    public void setCooldown(long cooldown) {
        this.cooldown = cooldown;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public boolean isRequiresMovement() {
        return requiresMovement;
    }

    public void setRequiresMovement(boolean requiresMovement) {
        this.requiresMovement = requiresMovement;
    }
}
