/*
 * Kinds of skill unlock: general ITEM, STAT and MECHANIC, specific built-in stats prefixed STAT_,
 * and MAGNET. UnlockTypeAdapter falls back to ITEM for unknown names.
 */
package com.dalnoria.api.unlock;

public enum UnlockType {
    ITEM,
    STAT,
    MECHANIC,
    // Specific Built-in Stats
    STAT_HEALTH,
    STAT_STAMINA,
    STAT_MANA,
    STAT_OXYGEN,
    STAT_STAMINA_REGEN,
    STAT_BLOCKBREAK_SPEED,
    STAT_STRENGTH,
    STAT_DEFENSE,
    STAT_CRIT_CHANCE,
    STAT_CRIT_DAMAGE,
    STAT_VAMPIRISM,
    STAT_CRAFTING_PROFICIENCY,
    STAT_MOVEMENT_SPEED,
    STAT_DURABILITY_MODIFIER,
    STAT_BONUS_DROP_CHANCE,
    // Specific Mechanics
    MAGNET
}
