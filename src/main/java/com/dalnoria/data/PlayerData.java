package com.dalnoria.data;

import com.dalnoria.api.SkillDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-player state. Experience keys are always stored lowercased. Transient fields are excluded
 * from serialization, so they can be null after loading, which is why they are null-checked.
 */
public class PlayerData {

    // Skill ID -> XP Amount (Long for large values)
    private Map<String, Long> experience;

    // Settings: Should show XP notifications? Default: FALSE
    private boolean showXpNotifications = false;

    // Settings: Should show HUD? Default: TRUE
    private boolean hudVisible = true;

    // Cooldown tracking: trigger key -> LastTriggerTimeMillis
    private Map<String, Long> lastTriggerTimes;

    // Player name
    private String playerName;

    // Custom Stats (Modifiers): "stat_id" -> Value
    private Map<String, Double> customStats;

    // Stat Contributors: StatId -> Source -> Value
    // Allows multiple skills/sources to modify the same stat independently
    private Map<String, Map<String, Double>> statContributors;

    // Active StatModifier keys for this player (runtime only)
    private transient Set<String> activeStatModifierKeys;

    // Runtime only: Last updated skill ID
    private transient String lastUpdatedSkill;
    private transient long lastUpdatedTime;

    public PlayerData() {
        this.experience = new HashMap<>();
        this.lastTriggerTimes = new HashMap<>();
        this.customStats = new HashMap<>();
        this.statContributors = new HashMap<>();
        this.activeStatModifierKeys = new HashSet<>();
    }

    public Set<String> getActiveStatModifierKeys() {
        if (activeStatModifierKeys == null)
            activeStatModifierKeys = new HashSet<>();
        return activeStatModifierKeys;
    }

    public void addActiveStatModifierKey(String key) {
        getActiveStatModifierKeys().add(key);
    }

    public void clearActiveStatModifierKeys() {
        if (activeStatModifierKeys != null) {
            activeStatModifierKeys.clear();
        }
    }

    // Stat Management

    public double getCustomStat(String key) {
        return customStats.getOrDefault(key, 0.0);
    }

    /**
     * Only the "manual" source changes. Example: total 10, manual 4, so others are 6; setting 15
     * makes manual 9. This gives exactly the requested value only while the stat has no _percent
     * or _multiplier sources.
     */
    public void setCustomStat(String key, double value) {
        // Adjust the 'manual' source so that the remaining sources plus manual give the requested value
        double currentTotal = getCustomStat(key);
        double currentManual = getStatContribution(key, "manual");
        double others = currentTotal - currentManual;
        double newManual = value - others;
        setStatContribution(key, "manual", newManual);
    }

    public void addCustomStat(String key, double amount) {
        // Add to 'manual' source
        double current = getStatContribution(key, "manual");
        setStatContribution(key, "manual", current + amount);
    }

    // Contributor System

    public void setStatContribution(String statName, String source, double value) {
        if (statContributors == null)
            statContributors = new HashMap<>();

        // Every write recomputes the cached total in customStats so getCustomStat stays in step
        // with the contributors.
        statContributors.computeIfAbsent(statName, k -> new HashMap<>())
                .put(source, value);

        recalculateCustomStat(statName);
    }

    public double getStatContribution(String statName, String source) {
        if (statContributors == null)
            return 0;
        return statContributors.getOrDefault(statName, new HashMap<>()).getOrDefault(source, 0.0);
    }

    /**
     * Sources ending in _percent or _multiplier scale the flat sum, and all other sources add to
     * it. Example: flat 10 and 5 with percent 0.2 gives 15 * 1.2 = 18. With no flat sources the
     * total is 0 whatever the percent.
     */
    private void recalculateCustomStat(String statName) {
        if (statContributors == null)
            return;
        double flatSum = 0.0;
        double percentSum = 0.0;

        Map<String, Double> contributors = statContributors.getOrDefault(statName, new HashMap<>());
        for (Map.Entry<String, Double> entry : contributors.entrySet()) {
            if (entry.getKey().endsWith("_percent") || entry.getKey().endsWith("_multiplier")) {
                percentSum += entry.getValue();
            } else {
                flatSum += entry.getValue();
            }
        }

        // Formula: FlatSum * (1.0 + PercentSum)
        double total = flatSum * (1.0 + percentSum);

        customStats.put(statName, total);
    }

    public void clearStatContributions() {
        if (statContributors != null)
            statContributors.clear();
        // The cached totals must go too, or getCustomStat would keep returning stale values.
        customStats.clear(); // Ensure cache is cleared too
    }

    // Custom Stats

    public Map<String, Double> getCustomStats() {
        // Returns a copy, so edits to it do not reach the player.
        return new HashMap<>(customStats);
    }

    // Runtime HUD Triggers

    public String getLastUpdatedSkill() {
        return lastUpdatedSkill;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public boolean isShowXpNotifications() {
        return showXpNotifications;
    }

    public void setShowXpNotifications(boolean show) {
        this.showXpNotifications = show;
    }

    public boolean isHudVisible() {
        return hudVisible;
    }

    public void setHudVisible(boolean visible) {
        this.hudVisible = visible;
    }

    public long getLastTriggerTime(String key) {
        return lastTriggerTimes.getOrDefault(key, 0L);
    }

    public void setLastTriggerTime(String key, long time) {
        lastTriggerTimes.put(key, time);
    }

    public void setPlayerName(String name) {
        this.playerName = name;
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getExperience(String skillId) {
        return experience.getOrDefault(skillId.toLowerCase(), 0L);
    }

    /**
     * Add Experience and return TRUE if the skill leveled up.
     */
    public boolean addExperience(String skillId, int amount) {
        // A null skillId throws here.
        String id = skillId.toLowerCase();
        // The level is taken before the write so the comparison below can detect a level-up. This
        // overload uses the default 120-level curve, not a skill's own curve.
        int oldLevel = getLevel(id);

        long currentXp = getExperience(id);
        long newXp = currentXp + amount;

        // A negative sum means the value wrapped or went below zero. A negative amount clamps to
        // 0, and a positive overflow clamps to Long.MAX_VALUE.
        if (newXp < 0) {
            if (amount < 0)
                newXp = 0;
            else
                newXp = Long.MAX_VALUE;
        }

        this.experience.put(id, newXp);
        this.lastUpdatedSkill = id;
        this.lastUpdatedTime = System.currentTimeMillis();

        int newLevel = getLevel(id);

        // Return TRUE if we leveled up
        return newLevel > oldLevel;
    }

    /**
     * Add experience for a skill definition.
     * 
     * @return true if the player leveled up
     */
    public boolean addExperience(SkillDefinition skill, int amount) {
        if (skill == null)
            return false;
        String id = skill.getId().toLowerCase();

        // Uses the skill's own curve and max level, so the result can differ from the String
        // overload.
        int oldLevel = getLevel(skill);

        long currentXp = getExperience(id);
        long newXp = currentXp + amount;

        if (newXp < 0) {
            if (amount < 0)
                newXp = 0;
            else
                newXp = Long.MAX_VALUE;
        }

        this.experience.put(id, newXp);
        this.lastUpdatedSkill = id;
        this.lastUpdatedTime = System.currentTimeMillis();

        int newLevel = getLevel(skill);

        // Return TRUE if we leveled up
        return newLevel > oldLevel;
    }

    /**
     * Get progress to next level as a percentage (0.0 - 1.0)
     */
    public float getLevelProgress(SkillDefinition skill) {
        if (skill == null)
            return 0f;

        long currentXp = getExperience(skill.getId());
        int currentLevel = getLevel(skill);

        long currentLevelXp = getXpForLevel(currentLevel, skill.getBaseXp(), skill.getMultiplier());
        long nextLevelXp = getXpForLevel(currentLevel + 1, skill.getBaseXp(), skill.getMultiplier());

        // Guards the division when the curve gives no gap between levels.
        if (nextLevelXp <= currentLevelXp)
            return 1.0f;

        // XP gained past a capped max level does not take the progress beyond 1.0.
        return Math.min(1.0f, (float) (currentXp - currentLevelXp) / (nextLevelXp - currentLevelXp));
    }

    /**
     * Calculate total XP from all skills.
     */
    public long getTotalXp() {
        return experience.values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Get all skills (copy of the experience map).
     */
    public Map<String, Long> getSkills() {
        return new HashMap<>(experience);
    }

    /**
     * Cooldown timestamps are cleared along with XP.
     */
    public void clearExperience() {
        this.experience.clear();
        this.lastTriggerTimes.clear();
    }

    /**
     * Clear all custom stats and their contributions.
     */
    public void clearCustomStats() {
        clearStatContributions();
    }

    public void setExperience(String skillId, long amount) {
        // Negative amounts are stored as 0.
        this.experience.put(skillId.toLowerCase(), Math.max(0, amount));
    }

    public int getLevel(String skillId) {
        return getLevelFromXp(getExperience(skillId));
    }

    // Uses the SkillDefinition's curve and max level
    public int getLevel(SkillDefinition skill) {
        if (skill == null)
            return getLevel("unknown");

        int level = getLevelFromXp(getExperience(skill.getId()), skill.getBaseXp(), skill.getMultiplier(),
                skill.getMaxLevel());

        // Enforce Explicit Max Level (if set > 0, otherwise let formula/standard cap
        // handle it)
        if (skill.getMaxLevel() <= 0)
            return level;
        return Math.min(level, skill.getMaxLevel());
    }

    /**
     * Returns the first level whose next-level threshold exceeds xp, so 0 XP is level 1. Each step
     * re-sums the curve, so the cost grows with the square of the level.
     */
    public static int getLevelFromXp(long xp) {
        for (int i = 1; i <= 120; i++) { // Cap at 120 standard for global default
            if (getXpForLevel(i + 1) > xp) {
                return i;
            }
        }
        return 120;
    }

    // Overload: getLevelFromXp with custom curve parameters
    public static int getLevelFromXp(long xp, double baseXp, double multiplier) {
        return getLevelFromXp(xp, baseXp, multiplier, 120);
    }

    // Overload with absolute MaxLevel cap
    public static int getLevelFromXp(long xp, double baseXp, double multiplier, int maxLevel) {
        // When maxLevel is 0 or less, the search stops at 500.
        int cap = maxLevel > 0 ? maxLevel : 500; // Default cap for formula check if 0
        for (int i = 1; i <= cap; i++) {
            if (getXpForLevel(i + 1, baseXp, multiplier) > xp) {
                return i;
            }
        }
        return cap;
    }

    // Exponential formula: sum of floor(L + 300 * 2^(L/7)), divided by 4
    public static long getXpForLevel(int level) {
        // Example: level 2 gives floor(floor(1 + 300 * 2^(1/7)) / 4) = floor(332 / 4) = 83 XP.
        if (level <= 1)
            return 0;

        long total = 0;
        for (int l = 1; l < level; l++) {
            total += (long) Math.floor(l + 300 * Math.pow(2, l / 7.0));
        }
        return (long) Math.floor(total / 4.0);
    }

    // Overload: getXpForLevel with custom curve parameters
    public static long getXpForLevel(int level, double baseXp, double multiplier) {
        // Example with base 100 and multiplier 1.5: level 2 needs 100 XP, and level 3 needs 100 +
        // floor(282.8) = 382 XP.
        if (level <= 1)
            return 0;

        // Sum of floor(Base * i^Multiplier) for i from 1 to Level-1.
        // This represents "XP needed to reach this level"

        long total = 0;
        for (int i = 1; i < level; i++) {
            total += (long) Math.floor(baseXp * Math.pow(i, multiplier));
            // Safety: If overflowed, clamp before a later term wraps the sum positive again
            if (total < 0)
                return Long.MAX_VALUE;
        }

        return total;
    }

    // Get progress to next level as a percentage (0.0 - 1.0)
    public float getLevelProgress(String skillId) {
        // Always uses the default curve, even for skills that define their own.
        long currentXp = getExperience(skillId);
        int currentLevel = getLevel(skillId);

        long xpCurrentLevel = getXpForLevel(currentLevel);
        long xpNextLevel = getXpForLevel(currentLevel + 1);

        long xpNeeded = xpNextLevel - xpCurrentLevel;
        long xpProgress = currentXp - xpCurrentLevel;

        if (xpNeeded <= 0)
            return 1.0f; // Max level reached

        return Math.min(1.0f, (float) xpProgress / (float) xpNeeded);
    }

    public int getTotalLevel(Collection<SkillDefinition> skills) {
        // A null collection throws.
        int total = 0;
        for (SkillDefinition skill : skills) {
            total += getLevel(skill);
        }
        return total;
    }
}
