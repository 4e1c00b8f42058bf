// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import java.util.LinkedHashMap;
import java.util.Map;

/** One stat: base max, current value, and keyed modifiers of the max. */
public class EntityStatValue {
    private final float base;
    private float value;
    final Map<String, Modifier> modifiers = new LinkedHashMap<>();

    public EntityStatValue(float base) {
        this.base = base;
        this.value = base;
    }

    public float get() {
        return value;
    }

    /** (base + additive MAX modifiers) times every multiplicative MAX modifier. */
    public float getMax() {
        float add = base;
        float mul = 1f;
        for (Modifier m : modifiers.values()) {
            if (m.getTarget() != Modifier.ModifierTarget.MAX || !(m instanceof StaticModifier s)) continue;
            if (s.getCalculationType() == StaticModifier.CalculationType.ADDITIVE) add += s.getAmount();
            else mul *= s.getAmount();
        }
        return add * mul;
    }

    public float asPercentage() {
        float max = getMax();
        return max <= 0 ? 0 : value / max;
    }

    public Modifier getModifier(String key) {
        return modifiers.get(key);
    }

    void set(float newValue) {
        value = Math.max(0, Math.min(newValue, getMax()));
    }
}
