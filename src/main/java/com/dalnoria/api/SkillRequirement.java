/*
 * Describes one prerequisite as a RequirementType plus allow and deny lists of string IDs. The
 * copy constructor copies both lists so a clone can be edited on its own. The list getters replace
 * a null list with an empty one and return the live list.
 */
package com.dalnoria.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a prerequisite that must be met for a skill to be used or
 * performed.
 */
public class SkillRequirement {
    private RequirementType type;
    private List<String> allowList;
    private List<String> denyList;

    /**
     * Both lists start empty; the type is stored as given, including null.
     */
    public SkillRequirement(RequirementType type) {
        this.type = type;
        this.allowList = new ArrayList<>();
        this.denyList = new ArrayList<>();
    }

    /**
     * Copy constructor for deep cloning.
     */
    public SkillRequirement(SkillRequirement other) {
        this.type = other.type;
        // A new ArrayList over the same immutable strings is a full copy.
        this.allowList = other.allowList != null ? new ArrayList<>(other.allowList) : new ArrayList<>();
        this.denyList = other.denyList != null ? new ArrayList<>(other.denyList) : new ArrayList<>();
    }

    public RequirementType getType() {
        return type;
    }

    public void setType(RequirementType type) {
        this.type = type;
    }

    public List<String> getAllowList() {
        if (allowList == null)
            allowList = new ArrayList<>();
        return allowList;
    }

    public void setAllowList(List<String> allowList) {
        // Stores the given list itself, not a copy.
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
}
