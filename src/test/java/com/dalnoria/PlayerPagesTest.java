/*
 * Checks the XP bar HUD and the /skills page by sending typed commands and asserting on the
 * printed UI property changes. Every test uses run to drive the server and assertPrinted to match
 * the selector updates it prints. assertNoUiError confirms that no printed line reports a missing
 * document or an undeclared selector. The tests cover HUD updates after XP gains, the toggle
 * command, page tabs and navigation, the leaderboard cap of ten, the HUD's two-second hold on a
 * skill and HUD removal on leaving.
 */
package com.dalnoria;

import com.dalnoria.manager.HudManager;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The XP bar HUD and the /skills page, driven through the stand-in's client. */
class PlayerPagesTest extends ServerTestBase {

    /** No document was missing and every selector named a declared id. */
    static void assertNoUiError(List<String> out) {
        // Any line containing "ui error" fails the check.
        assertNotPrinted(out, "ui error");
    }

    @Test
    void xpBarShowsReadyThenProgressAndToggleHidesIt() {
        // The wait lets the HUD register, so it first shows the ready text, then 25/50 XP at half
        // width after one trunk break.
        List<String> out = run("join Steve", "wait 1.5", "Steve hold Tool_Hatchet_Crude", "Steve break Wood_Oak_Trunk");
        assertPrinted(out, "[Steve] hud: #XpText.Text = DalnoRia Ready");
        assertPrinted(out, "[Steve] hud: #XpText.Text = Woodcutting Lvl 1 (25/50)");
        assertPrinted(out, "[Steve] hud: #XpBar.Value = 0.5");
        assertNoUiError(out);

        // The first toggle hides the bar container, and the second shows it again with the last
        // progress text restored.
        out = run("Steve /skillstogglebar");
        assertPrinted(out, "[Steve] hud: #XpBarContainer.Visible = false");
        assertPrinted(out, "[Steve] chat: XP HUD Bar is now HIDDEN");
        out = run("Steve /skillstogglebar");
        assertPrinted(out, "[Steve] hud: #XpBarContainer.Visible = true");
        assertPrinted(out, "[Steve] hud: #XpText.Text = Woodcutting Lvl 1 (25/50)");
        assertPrinted(out, "[Steve] chat: XP HUD Bar is now VISIBLE");
    }

    @Test
    void skillsPageShowsOverviewDetailTabsAndLeaderboardThenCloses() {
        // Alex breaks two trunks and Steve one, so Alex must rank first on the leaderboard.
        run("join Steve", "join Alex", "Alex hold Tool_Hatchet_Crude", "Alex break Wood_Oak_Trunk", "Alex break Wood_Oak_Trunk",
                "Steve hold Tool_Hatchet_Crude", "Steve break Wood_Oak_Trunk");
        List<String> out = run("Steve /skills");
        assertPrinted(out, "[Steve] page DalnoRia/skills.ui opened");
        assertPrinted(out, "#OverviewView.Visible = true");
        assertPrinted(out, "#OverviewSkillsContainer[1][0] #SkillName.Text = Woodcutting");
        assertPrinted(out, "#OverviewSkillsContainer[1][0] #SkillFill.Anchor = (Width: 89, Height: 8)");
        assertPrinted(out, "#OverviewStatsContainer[0][0] #StatName.Text = Health (MAX)");
        // Strength has no value for Steve, so it is expected to be absent from the overview stats.
        assertNotPrinted(out, "Strength");

        out = run("Steve click #SkillMenu[3]");
        assertPrinted(out, "#SkillTitle.Text = Woodcutting");
        assertPrinted(out, "#LevelValue.Text = 1");
        assertPrinted(out, "#XpValue.Text = 25");
        assertPrinted(out, "#SkillProgressBarFill.Anchor = (Width: 250, Height: 12)");
        // 25 of 50 XP is shown as 50% to the next level.
        assertPrinted(out, "#ProgressText.Text = 50% to next level");
        assertPrinted(out, "#TriggersTab.Visible = true");
        assertPrinted(out, "BLOCK_BREAK wood_oak_trunk: +25 XP");

        out = run("Steve click #TabUnlocks");
        assertPrinted(out, "#UnlocksContainer[0] #UnlockText.Text = Lvl 15: MECHANIC MAGNETIC_PICKUP (x1)");
        out = run("Steve click #TabLockedItems");
        assertPrinted(out, "#LockedItemsContainer[3] #ItemName.Text = Tool_Hatchet_Iron");
        assertPrinted(out, "#LockedItemsContainer[3] #LevelText.Text = Lvl 20");

        out = run("Steve click #StaticMenu[1]");
        assertPrinted(out, "#LeaderboardContainer[0] #PlayerName.Text = Alex");
        assertPrinted(out, "#LeaderboardContainer[0] #TotalLevel.Text = 5");
        assertPrinted(out, "#LeaderboardContainer[1] #PlayerName.Text = Steve");
        // The lines are added to the earlier output so that the final error check covers both
        // clicks.
        out.addAll(run("Steve click #StaticMenu[0]", "Steve click #CloseButton"));
        assertPrinted(out, "#OverviewView.Visible = true");
        assertPrinted(out, "[Steve] page closed");
        assertNoUiError(out);
        // Once the page is closed, a further close click is expected to print an error.
        assertPrinted(run("Steve click #CloseButton"), "ui error: no page open");
    }

    @Test
    void leaderboardListsTenPlayersAtMost() {
        // Eleven players join, one more than the leaderboard shows.
        for (int i = 0; i < 11; i++) run("join P" + i);
        List<String> out = run("P0 /skills", "P0 click #StaticMenu[1]");
        assertPrinted(out, "#LeaderboardContainer[9] #Rank.Text = #10");
        // Index 9 is rank #10, and no tenth index may exist.
        assertNotPrinted(out, "#LeaderboardContainer[10]");
        assertNoUiError(out);
    }

    @Test
    void hudKeepsTheShownSkillForTwoSecondsAfterASwitch() {
        run("join Steve", "wait 1.5", "Steve hold Tool_Hatchet_Crude", "Steve break Wood_Oak_Trunk", "Steve hold Tool_Pickaxe_Crude");
        // The mining break comes right after the woodcutting gain, so the HUD must keep showing
        // woodcutting.
        List<String> out = run("Steve break Rock_Stone");
        assertPrinted(out, "[Steve] hud: #XpText.Text = Woodcutting Lvl 1 (25/50)");
        assertNotPrinted(out, "Mining Lvl");
        // After 2.1 seconds the hold has run out, so the HUD switches to mining at 10/50.
        out = run("wait 2.1", "Steve break Rock_Stone");
        assertPrinted(out, "[Steve] hud: #XpText.Text = Mining Lvl 1 (10/50)");
    }

    @Test
    void hiddenBarStaysHiddenWhenXpArrives() {
        run("join Steve", "wait 1.5", "Steve /skillstogglebar", "Steve hold Tool_Hatchet_Crude");
        List<String> out = run("Steve break Wood_Oak_Trunk");
        assertPrinted(out, "[Steve] hud: #XpBarContainer.Visible = false");
        // While hidden, the bar must not be refilled with skill text.
        assertNotPrinted(out, "Woodcutting Lvl");
    }

    @Test
    void leavingRemovesTheHudAndJoiningAgainRegistersOne() {
        run("join Steve", "wait 1.5");
        assertNotNull(HudManager.getHud(ConsoleServer.uuidOf("Steve")));
        run("leave Steve");
        // Leaving the server removes the player's HUD entry, and joining again must register a new
        // one and reset it to the ready text.
        assertNull(HudManager.getHud(ConsoleServer.uuidOf("Steve")));
        List<String> out = run("join Steve", "wait 1.5");
        assertNotNull(HudManager.getHud(ConsoleServer.uuidOf("Steve")));
        assertPrinted(out, "[Steve] hud: #XpText.Text = DalnoRia Ready");
    }
}
