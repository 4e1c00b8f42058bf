// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

/** A fixed amount, added or multiplied. */
public class StaticModifier extends Modifier {
    private final CalculationType calculationType;
    private final float amount;

    public StaticModifier(ModifierTarget target, CalculationType calculationType, float amount) {
        super(target);
        this.calculationType = calculationType;
        this.amount = amount;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public float getAmount() {
        return amount;
    }

    public enum CalculationType {
        ADDITIVE,
        MULTIPLICATIVE
    }
}
