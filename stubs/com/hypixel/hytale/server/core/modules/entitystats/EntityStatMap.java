// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

/** An entity's stats by stat type index. */
public class EntityStatMap {
    private final Map<Integer, EntityStatValue> values = new HashMap<>();

    /** Every known stat type at its base value. */
    public EntityStatMap() {
        for (int i = 0; i < EntityStatType.getAssetMap().getNextIndex(); i++) {
            values.put(i, new EntityStatValue(EntityStatType.getAssetMap().getAsset(i).getBaseValue()));
        }
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return EntityStatsModule.get().getEntityStatMapComponentType();
    }

    public EntityStatValue get(int index) {
        return values.get(index);
    }

    public float setStatValue(int index, float value) {
        EntityStatValue v = values.get(index);
        v.set(value);
        return v.get();
    }

    public float addStatValue(int index, float delta) {
        EntityStatValue v = values.get(index);
        v.set(v.get() + delta);
        return v.get();
    }

    public Modifier putModifier(int index, String key, Modifier modifier) {
        EntityStatValue v = values.get(index);
        Modifier old = v.modifiers.put(key, modifier);
        v.set(v.get());
        return old;
    }

    public Modifier removeModifier(int index, String key) {
        EntityStatValue v = values.get(index);
        Modifier old = v.modifiers.remove(key);
        v.set(v.get());
        return old;
    }
}
