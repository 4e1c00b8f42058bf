package com.dalnoria.api;

/**
 * Defines types of events that can trigger skills XP or functionality.
 */
public enum TriggerType {
    /**
     * No trigger.
     */
    NONE,
    /**
     * Triggered when a player breaks a block.
     */
    BLOCK_BREAK,
    /**
     * Triggered when a player kills an entity.
     */
    ENTITY_KILL,
    /**
     * Triggered when a player sends a chat message.
     */
    PLAYER_CHAT,
    /**
     * Triggered when a player sprints.
     */
    SPRINT,
    /**
     * Triggered when a player crafts an item.
     */
    CRAFT_ITEM,
    /**
     * Triggered when a player places a block.
     */
    PLACE_BLOCK,

    /**
     * Triggered when a player glides.
     */
    GLIDE,
    /**
     * Triggered when a player swims.
     */
    SWIM,
    /**
     * Triggered when a player climbs.
     */
    CLIMB,
    /**
     * Triggered when a player jumps.
     */
    JUMP,
    /**
     * Triggered when a player rolls.
     */
    ROLL,
    /**
     * Triggered when a player slides.
     */
    SLIDE,

    /**
     * Triggered when a player deals a critical hit to an entity.
     */
    CRITICAL_HIT,
    /**
     * Triggered when a player dies.
     */
    PLAYER_DEATH,
    /**
     * Triggered when a player kills another player.
     */
    PLAYER_KILL,
    /**
     * Triggered when a player successfully parries an attack.
     */
    PARRY,
    /**
     * Triggered when a player's projectile hits an entity.
     */
    PROJECTILE_HIT,
    /**
     * Triggered when a player interacts.
     */
    INTERACT,
    /**
     * Triggered when a player spends mana.
     */
    SPEND_MANA
}
