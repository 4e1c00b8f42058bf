/*
 * Draws one player's skill experience bar. Each updateStatus call reads the player's data from the
 * SkillManager and picks which skill to show. It then sets the label text and fill fraction on the
 * UI elements and calls pushUpdates. The bar follows the player's most recently updated skill, but
 * it only switches once more than two seconds have passed since the last switch, so rapid
 * alternation between skills does not make it flicker. The shown skill and switch time live in
 * instance fields, so each player needs their own HUD object.
 */
package com.dalnoria.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.SkillManager;

import javax.annotation.Nonnull;

public class ExperienceBarHud extends SimpleHud {

    private final SkillManager skillManager;
    /**
     * Skill now shown on the bar; stays null until an update sees a non-null last-updated skill.
     */
    private String currentDisplayedSkillId = null;
    private long lastSwitchTime = 0;
    /**
     * Minimum time, in milliseconds, that one skill stays on the bar before another may replace
     * it.
     */
    private static final long SWITCH_DELAY_MS = 2000; // 2 seconds delay before switching

    public ExperienceBarHud(@Nonnull PlayerRef playerRef, SkillManager skillManager) {
        super(playerRef, "DalnoRia/xp_bar.ui");
        // Must be assigned before the constructor's updateStatus call, which reads it to fetch the
        // player's data.
        this.skillManager = skillManager;
        // Update immediately
        updateStatus();
    }

    public void updateStatus() {
        PlayerData data = skillManager.getPlayerData(getPlayerRef().getUuid());
        // Shows a placeholder label and an empty bar when no player data is available.
        if (data == null) {
            setText("#XpText", "Loading...");
            setProperty("#XpBar", "Value", 0.0);
            pushUpdates();
            return;
        }

        // A hidden HUD blanks and hides the bar and returns before the switch logic, so the shown
        // skill is kept for when it becomes visible again.
        if (!data.isHudVisible()) {
            setText("#XpText", "");
            setProperty("#XpBar", "Value", 0.0);
            setProperty("#XpBarContainer", "Visible", false);
            pushUpdates();
            return;
        }

        // Set on every visible update, because the hidden branch above sets it to false.
        setProperty("#XpBarContainer", "Visible", true);

        String latestSkillId = data.getLastUpdatedSkill();
        // No skill has gained XP yet, so the bar shows full with a ready label.
        if (latestSkillId == null) {
            setText("#XpText", "DalnoRia Ready");
            setProperty("#XpBar", "Value", 1.0);
            pushUpdates();
            return;
        }

        // Switch logic:
        long now = System.currentTimeMillis();
        if (currentDisplayedSkillId == null) {
            currentDisplayedSkillId = latestSkillId;
            lastSwitchTime = now;
        } else if (!latestSkillId.equals(currentDisplayedSkillId)) {
            // The switch happens only during an update call. Example: mining was shown at t=0 and
            // woodcutting arrives at t=1500, so mining stays; a call at t=2100 switches to
            // woodcutting.
            if (now - lastSwitchTime > SWITCH_DELAY_MS) {
                currentDisplayedSkillId = latestSkillId;
                lastSwitchTime = now;
            }
        }

        // Use current stable skill
        SkillDefinition skill = skillManager.getSkill(currentDisplayedSkillId);
        // If the shown skill can no longer be found, jump straight to the latest one. If that is
        // unknown too, return without pushing anything.
        if (skill == null) {
            // Fallback if skill deleted or invalid
            currentDisplayedSkillId = latestSkillId;
            skill = skillManager.getSkill(currentDisplayedSkillId);
            if (skill == null) return;
        }

        int level = data.getLevel(skill);
        long xp = data.getExperience(skill.getId());

        // Calculate progress
        long xpForCurrent = skill.getXpForLevel(level);
        long xpForNext = skill.getXpForLevel(level + 1);

        // Example: level 5, xpForLevel(5)=400, xpForLevel(6)=550, xp=460 gives 60/150 and progress
        // 0.4, with the label "Mining Lvl 5 (60/150)".
        long xpIntoLevel = xp - xpForCurrent;
        long xpNeeded = xpForNext - xpForCurrent;

        float progress = 0.0f;
        // Progress stays 0 when the next threshold is not above the current one, so float division
        // by zero never happens.
        if (xpNeeded > 0) {
            progress = (float) xpIntoLevel / (float) xpNeeded;
        }

        // Update UI
        String text = String.format("%s Lvl %d (%d/%d)", skill.getDisplayName(), level, xpIntoLevel, xpNeeded);
        
        setText("#XpText", text);
        setProperty("#XpBar", "Value", progress);
        
        // Always push updates
        pushUpdates();
    }
}
