/*
 * Amount modes for an unlock; SkillUnlock treats both PERCENT kinds as percentage mode.
 */
package com.dalnoria.api.unlock;

public enum UnlockValueType {
    FLAT,
    PERCENT_BASE,
    PERCENT_TOTAL
}
