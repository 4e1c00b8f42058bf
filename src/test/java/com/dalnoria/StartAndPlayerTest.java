/*
 * Drives the console server with join, command, chat, wait and leave lines, then checks the
 * printed lines and the files written under DATA, including that an edited skills.json is read
 * back on the next start.
 */
package com.dalnoria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in loads, and players join, toggle, chat and leave (console lines, in-process). */
class StartAndPlayerTest extends ServerTestBase {

    @Test
    void loadWritesDefaultsAndSecondStartReadsThemBack() throws Exception {
        assertTrue(Files.exists(DATA.resolve("config.json")));
        JsonArray skills = skillsFile();
        // Four default skills are expected; each skill call below fails the test if its id is
        // missing.
        assertEquals(4, skills.size());
        JsonObject woodcutting = skill(skills, "woodcutting");
        // Matches Gson's compact output, in which itemId comes before level with no spaces.
        assertTrue(woodcutting.getAsJsonArray("lockedItems").toString().contains("\"itemId\":\"Tool_Hatchet_Iron\",\"level\":20"));
        skill(skills, "mining");
        skill(skills, "agility");
        skill(skills, "crafting");

        // editSkills restarts the server, so the new name shows in the menu only if the second
        // start reads skills.json back instead of rewriting the defaults.
        editSkills(s -> skill(s, "mining").addProperty("displayName", "Digging"));
        List<String> out = run("join Steve", "Steve /skills");
        assertPrinted(out, "#SkillMenu[2].Text = Digging");
    }

    @Test
    void joinStoresNameThenRecalculatesStatsAndShowsHud() throws Exception {
        List<String> out = run("join Steve", "wait 2");
        assertPrinted(out, "Recalculating stats for Steve on connect.");
        assertPrinted(out, "[Steve] hud: #XpText.Text = DalnoRia Ready");
        run("leave Steve");
        // Stopping saves every player, so the file holds the stored name by the time it is read.
        server.stop();
        assertEquals("Steve", playerFile("Steve").get("playerName").getAsString());
    }

    @Test
    void skillsToggleFlipsNotificationsAndSavesTheFlag() throws Exception {
        List<String> out = run("join Steve", "Steve /skillstoggle");
        assertPrinted(out, "[Steve] chat: XP Notifications: ON");
        // The save that follows the toggle is not awaited by run, so the file is read only after a
        // pause.
        sleep(300);
        assertTrue(playerFile("Steve").get("showXpNotifications").getAsBoolean());
        out = run("Steve /skillstoggle");
        assertPrinted(out, "[Steve] chat: XP Notifications: OFF");
        sleep(300);
        assertFalse(playerFile("Steve").get("showXpNotifications").getAsBoolean());
    }

    @Test
    void chatTriggerGrantsXp() throws Exception {
        // Added to agility with a reward of 7, so any chat line from Steve should grant exactly 7
        // XP.
        editSkills(s -> skill(s, "agility").getAsJsonArray("triggers").add(trigger("PLAYER_CHAT", 7)));
        run("join Steve", "Steve /skillstoggle");
        sleep(300); // the toggle's own save runs in the background
        // Notifications were toggled on just above, so the +7 chat line is expected in this
        // output.
        List<String> out = run("Steve say hello");
        assertPrinted(out, "+7");
        sleep(300);
        assertEquals(7, playerFile("Steve").getAsJsonObject("experience").get("agility").getAsLong());
    }

    @Test
    void leaveAndStopSaveEveryPlayer() throws Exception {
        // Steve's save comes from leaving and Alex's from the stop, because Alex is still online
        // when the server stops.
        run("join Steve", "join Alex", "leave Steve");
        server.stop();
        assertTrue(Files.exists(DATA.resolve(ConsoleServer.uuidOf("Steve") + ".json")));
        assertTrue(Files.exists(DATA.resolve(ConsoleServer.uuidOf("Alex") + ".json")));
    }
}
