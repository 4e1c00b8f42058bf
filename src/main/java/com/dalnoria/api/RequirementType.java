package com.dalnoria.api;

/**
 * Defines types of requirements for skills or triggers.
 */
public enum RequirementType {
    /**
     * No requirements.
     */
    NONE,
    /**
     * Player must have a specific item in their hand (allowList).
     */
    ITEM_IN_HAND
}
