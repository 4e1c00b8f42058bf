/*
 * Holds one skill unlock: its kind, the level it applies at, whether it repeats every level, a
 * target string and an amount. How the amount applies is stored twice, in the legacy percentage
 * flag and in valueType. Every constructor and setter keeps the two in step, with percentage true
 * exactly when valueType is not FLAT. When valueType is null, getValueType and the copy
 * constructor derive it from the flag.
 */
package com.dalnoria.api.unlock;

public class SkillUnlock {
    private UnlockType type;
    private int level;
    private boolean everyLevel;

    /**
     * Legacy flag.
     * true means percentage value mode (PERCENT_TOTAL), false means flat mode.
     */
    private boolean percentage;

    /**
     * May be null; getValueType fills it from percentage on first read.
     */
    private UnlockValueType valueType;

    private String target;
    private double amount;

    /**
     * Default unlock: an ITEM at level 1, not repeating, FLAT, with an empty target and amount
     * 1.0.
     */
    public SkillUnlock() {
        this.type = UnlockType.ITEM;
        this.level = 1;
        this.everyLevel = false;
        this.percentage = false;
        this.valueType = UnlockValueType.FLAT;
        this.target = "";
        this.amount = 1.0;
    }

    public SkillUnlock(UnlockType type, int level, String target, double amount) {
        this(type, level, false, UnlockValueType.FLAT, target, amount);
    }

    public SkillUnlock(UnlockType type, int level, boolean everyLevel, String target, double amount) {
        this(type, level, everyLevel, UnlockValueType.FLAT, target, amount);
    }

    /**
     * Boolean form: true always maps to PERCENT_TOTAL, never to PERCENT_BASE.
     */
    public SkillUnlock(UnlockType type, int level, boolean everyLevel, boolean percentage, String target, double amount) {
        this.type = type;
        this.level = level;
        this.everyLevel = everyLevel;
        this.percentage = percentage;
        this.valueType = percentage ? UnlockValueType.PERCENT_TOTAL : UnlockValueType.FLAT;
        this.target = target;
        this.amount = amount;
    }

    public SkillUnlock(UnlockType type, int level, boolean everyLevel, UnlockValueType valueType, String target, double amount) {
        this.type = type;
        this.level = level;
        this.everyLevel = everyLevel;
        this.valueType = valueType;
        // Any non-FLAT value sets percentage true, and so does null, because null != FLAT; a later
        // getValueType then turns that null into PERCENT_TOTAL.
        this.percentage = valueType != UnlockValueType.FLAT;
        this.target = target;
        this.amount = amount;
    }

    public SkillUnlock(SkillUnlock other) {
        this.type = other.type;
        this.level = other.level;
        this.everyLevel = other.everyLevel;
        this.percentage = other.percentage;
        // Falls back to the source's percentage flag when its valueType is null, so the copy never
        // holds a null valueType.
        this.valueType = other.valueType != null ? other.valueType : (other.percentage ? UnlockValueType.PERCENT_TOTAL : UnlockValueType.FLAT);
        this.target = other.target;
        this.amount = other.amount;
    }

    public UnlockValueType getValueType() {
        // Lazy repair: with valueType null and percentage true, this stores and returns
        // PERCENT_TOTAL.
        if (valueType == null) {
            valueType = percentage ? UnlockValueType.PERCENT_TOTAL : UnlockValueType.FLAT;
        }
        return valueType;
    }

    public void setValueType(UnlockValueType valueType) {
        this.valueType = valueType;
        this.percentage = valueType != UnlockValueType.FLAT;
    }

    public UnlockType getType() { return type; }
    public void setType(UnlockType type) { this.type = type; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }

    public boolean isEveryLevel() { return everyLevel; }
    public void setEveryLevel(boolean everyLevel) { this.everyLevel = everyLevel; }

    /**
     * Reads through getValueType so a null is resolved first; PERCENT_BASE and PERCENT_TOTAL both
     * count as percentage.
     */
    public boolean isPercentage() { return getValueType() != UnlockValueType.FLAT; }
    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
        // setPercentage(true) on an unlock that was PERCENT_BASE replaces it with PERCENT_TOTAL.
        this.valueType = percentage ? UnlockValueType.PERCENT_TOTAL : UnlockValueType.FLAT;
    }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
}
