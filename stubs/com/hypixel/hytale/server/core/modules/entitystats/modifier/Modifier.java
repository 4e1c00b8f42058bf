// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

/** Changes a stat's value or max. */
public abstract class Modifier {
    private final ModifierTarget target;

    protected Modifier(ModifierTarget target) {
        this.target = target;
    }

    public ModifierTarget getTarget() {
        return target;
    }

    public enum ModifierTarget {
        MIN,
        MAX
    }
}
