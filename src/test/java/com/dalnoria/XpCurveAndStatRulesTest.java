/*
 * Tests PlayerData and SkillDefinition directly, with no server: the default level curve, curves
 * built from a skill's base XP, multiplier and maximum level, the clamping of experience, and how
 * stat contributions from named sources add up. Skill ids compare without regard to case, as
 * experience set under Attack and read as attack shows.
 */
package com.dalnoria;

import com.dalnoria.api.SkillDefinition;
import com.dalnoria.data.PlayerData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The XP curves, level caps and stat contributions the combat, movement and level-up jobs rest on. */
class XpCurveAndStatRulesTest {

    @Test
    void defaultCurveStartsAtLevelOneAndCapsAt120() {
        assertEquals(0, PlayerData.getXpForLevel(1));
        // Level 2 needs 83 XP and level 3 needs 174, so 82 XP still reads as level 1.
        assertEquals(83, PlayerData.getXpForLevel(2));
        assertEquals(174, PlayerData.getXpForLevel(3));
        assertEquals(1, PlayerData.getLevelFromXp(0));
        assertEquals(1, PlayerData.getLevelFromXp(82));
        assertEquals(2, PlayerData.getLevelFromXp(83));
        // Even the largest long stops at level 120.
        assertEquals(120, PlayerData.getLevelFromXp(Long.MAX_VALUE));
        PlayerData data = new PlayerData();
        data.setExperience("Attack", 174);
        assertEquals(3, data.getLevel("attack"));
    }

    @Test
    void skillCurveUsesItsBaseMultiplierAndMaxLevel() {
        SkillDefinition skill = new SkillDefinition("x", "X");
        skill.setBaseXp(100);
        skill.setMultiplier(1.5);
        skill.setMaxLevel(5);
        assertEquals(100, skill.getXpForLevel(2));
        // The step from level 2 to level 3 spans 382 - 100 = 282 XP, and the static overload with
        // the same base and multiplier agrees.
        assertEquals(382, skill.getXpForLevel(3));
        assertEquals(382, PlayerData.getXpForLevel(3, 100, 1.5));

        PlayerData data = new PlayerData();
        data.setExperience("X", 381);
        assertEquals(2, data.getLevel(skill));
        // 381 XP is 381 - 100 = 281 into that 282 step, so the progress is 281/282.
        assertEquals(281 / 282f, data.getLevelProgress(skill), 1e-6);
        // One more XP reaches 382, level 3, so addExperience returns true for the level gained.
        assertTrue(data.addExperience(skill, 1));
        assertEquals(3, data.getLevel(skill));
        // No new level is reached, so this returns false.
        assertFalse(data.addExperience(skill, 1));
        data.setExperience("x", Long.MAX_VALUE / 2);
        // Lower-case x names the same skill; a huge total is capped at maxLevel 5.
        assertEquals(5, data.getLevel(skill));

        skill.setMaxLevel(0);
        skill.setBaseXp(-1);
        // validate resets the out-of-range values: a max level of 0 becomes 100 and a base XP of
        // -1 becomes 50.
        skill.validate();
        assertEquals(100, skill.getMaxLevel());
        assertEquals(50, skill.getBaseXp());
    }

    @Test
    void experienceClampsAtZeroAndAtTheLongMaximum() {
        SkillDefinition skill = new SkillDefinition("x", "X");
        PlayerData data = new PlayerData();
        data.addExperience(skill, 10);
        // 10 - 50 stops at 0 rather than going negative, and no level is gained, so this returns
        // false.
        assertFalse(data.addExperience(skill, -50));
        assertEquals(0, data.getExperience("x"));
        data.setExperience("x", Long.MAX_VALUE - 1);
        data.addExperience(skill, 10);
        // Adding 10 to Long.MAX_VALUE - 1 saturates at the maximum instead of wrapping negative.
        assertEquals(Long.MAX_VALUE, data.getExperience("x"));
        // The String overload follows the default curve, not the skill's.
        PlayerData other = new PlayerData();
        assertFalse(other.addExperience("x", 82));
        // 82 XP keeps level 1 on the default curve; the 83rd point reaches level 2.
        assertTrue(other.addExperience("x", 1));
    }

    @Test
    void contributionsAddFlatSourcesAndScaleThemByPercentSources() {
        PlayerData data = new PlayerData();
        data.setStatContribution("strength", "a_unlocks", 10);
        data.setStatContribution("strength", "dalnoria_default_strength", 5);
        data.setStatContribution("strength", "a_unlocks_percent", 0.2);
        // Worked through: the flat sources give 10 + 5 = 15, and the 0.2 source scales that by
        // 1.2, giving 18.
        assertEquals(18, data.getCustomStat("strength"), 1e-9);
        data.setStatContribution("crit_chance", "b_multiplier", 0.5);
        // With only this source and no flat source, the stat stays 0.
        assertEquals(0, data.getCustomStat("crit_chance"), 1e-9);

        data.setCustomStat("defense", 4);
        data.setStatContribution("defense", "c_unlocks", 6);
        // The value set by hand, 4, adds to the contribution 6, giving 10.
        assertEquals(10, data.getCustomStat("defense"), 1e-9);
        data.setCustomStat("defense", 15);
        // Setting the total to 15 stores a manual part of 15 - 6 = 9, so the sum equals the value
        // set.
        assertEquals(9, data.getStatContribution("defense", "manual"), 1e-9);
        assertEquals(15, data.getCustomStat("defense"), 1e-9);

        data.clearCustomStats();
        // Clearing removes the contributions as well, so strength reads 0 again.
        assertEquals(0, data.getCustomStat("strength"), 1e-9);
    }
}
