// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();
    private final SystemGroup<EntityStore> gatherDamageGroup = new SystemGroup<>("GatherDamage");

    public static DamageModule get() {
        return INSTANCE;
    }

    /** The systems that make damage (attacks, falls); the stand-in's console is its only member. */
    public SystemGroup<EntityStore> getGatherDamageGroup() {
        return gatherDamageGroup;
    }
}
