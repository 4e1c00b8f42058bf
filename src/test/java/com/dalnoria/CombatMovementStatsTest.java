/*
 * Checks the plugin's combat, death, movement, stat and level-up rules end to end by driving a
 * console server with typed lines and reading its printed output. Each test calls prepare first,
 * which restarts the server after rewriting skills.json, config.json and any player files. The
 * test then sends commands through run and asserts on the returned lines. The static helpers build
 * JSON fragments (triggers, unlocks, player files) and pull numbers back out of the output.
 * Expected values are written as products of factors, so each factor the code applies stays
 * visible.
 */
package com.dalnoria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Combat, death, movement, stats and level-up jobs, typed as console lines. */
class CombatMovementStatsTest extends ServerTestBase {

    @Test
    void mobKillGrantsEntityKillXpMatchedOnTheModel() throws Exception {
        // The allow list narrows this trigger to the Skeleton model, so the later Sheep kill must
        // give no +11.
        JsonObject kill = trigger("ENTITY_KILL", 11);
        kill.getAsJsonArray("allowList").add("Skeleton");
        prepare(s -> triggers(s).add(kill), c -> { });
        List<String> out = run("join Steve", "Steve kill Skeleton");
        assertPrinted(out, "[world] Skeleton died");
        assertPrinted(out, "[Steve] chat: +11 Agility XP");
        out = run("Steve kill Sheep");
        assertPrinted(out, "[world] Sheep died");
        assertNotPrinted(out, "+11");
    }

    @Test
    void sprintingGrantsAgilityXpOncePerCooldown() throws Exception {
        // Both consumers are empty, so the test runs on the default sprint trigger that grants +10
        // XP.
        prepare(s -> { }, c -> { });
        // Five ticks in a row must still yield a single grant, because the cooldown has not passed
        // between them.
        List<String> out = run("join Steve", "Steve move sprinting", "tick 5");
        assertEquals(1, count(out, "[Steve] chat: +10 Agility XP"));
        // After 1.1 seconds the cooldown has passed, so exactly one more grant is expected.
        out = run("wait 1.1", "tick");
        assertEquals(1, count(out, "[Steve] chat: +10 Agility XP"));
        // An idle player gets nothing even after the cooldown, because the grant depends on the
        // sprinting state.
        out = run("Steve move idle", "wait 1.1", "tick");
        assertNotPrinted(out, "+10");
    }

    @Test
    void movementStatesGrantTheirTriggersAndRequiresMovementSkipsAnIdlePlayer() throws Exception {
        JsonObject climb = trigger("CLIMB", 18);
        // With requiresMovement set, the climb trigger must skip a climbing player whose movement
        // state is idle.
        climb.addProperty("requiresMovement", true);
        prepare(s -> {
            JsonArray t = triggers(s);
            t.add(trigger("ROLL", 17));
            t.add(climb);
            t.add(trigger("SWIM", 19));
            t.add(trigger("GLIDE", 20));
            t.add(trigger("SLIDE", 21));
        }, c -> { });
        List<String> out = run("join Steve", "Steve move jumping", "tick", "Steve move rolling", "tick",
                "Steve move swimming", "tick", "Steve move gliding", "tick", "Steve move sliding", "tick");
        // The +5 comes from the default jump trigger; the other four come from the triggers added
        // above.
        for (String xp : List.of("+5 ", "+17 ", "+19 ", "+20 ", "+21 ")) assertPrinted(out, "[Steve] chat: " + xp + "Agility XP");
        out = run("Steve move climbing idle", "tick");
        assertNotPrinted(out, "+18");
        out = run("Steve move climbing", "tick");
        assertPrinted(out, "[Steve] chat: +18 Agility XP");
    }

    @Test
    void combatStatsScaleDamageCritHealDefendAndLockedWeaponCancels() throws Exception {
        prepare(s -> {
            JsonArray t = triggers(s);
            t.add(trigger("CRITICAL_HIT", 14));
            t.add(trigger("PARRY", 15));
            t.add(trigger("PROJECTILE_HIT", 16));
            JsonArray u = skill(s, "agility").getAsJsonArray("unlocks");
            u.add(unlock("STAT_STRENGTH", 2, false, "FLAT", 50));
            u.add(unlock("STAT_CRIT_CHANCE", 2, false, "FLAT", 100));
            u.add(unlock("STAT_CRIT_DAMAGE", 2, false, "FLAT", 50));
            u.add(unlock("STAT_VAMPIRISM", 2, false, "FLAT", 10));
            u.add(unlock("STAT_DEFENSE", 2, false, "FLAT", 3));
        }, c -> { }, player("Steve", "agility", 50));
        // The 1.5 second wait lets the join-time stat application run before any hit.
        run("join Steve", "join Alex", "wait 1.5");

        // Alex (level 1, no stats) hits Steve: the level effects (x0.995, x1.01), then Steve's defense 3.
        List<String> out = run("Alex hit Steve 20");
        // 20 * 0.995 * 1.01 = 20.099, then minus Steve's flat defense of 3 gives 17.099.
        assertEquals(20 * 0.995 * 1.01 - 3, num(out, "Steve took "), 0.001);
        assertNotPrinted(out, "CRITICAL HIT!");

        // Steve hits Alex: strength 50% and a sure crit of 1.5 + 0.5, and heals 10% of that.
        out = run("Steve hit Alex 10", "Steve stats");
        // The 50% strength gives x1.5, and the sure crit multiplies by 1.5 + 0.5 = 2.0, so 10 *
        // 0.995 * 1.01 * 3.0 = 30.1485.
        double dealt = 10 * 0.995 * 1.01 * 1.5 * 2.0;
        assertEquals(dealt, num(out, "Alex took "), 0.001);
        assertPrinted(out, "[Steve] notification (Success):  | CRITICAL HIT!");
        assertPrinted(out, "[Steve] chat: +14 Agility XP");
        // Health is 100 - 17.099 + 3.01485 (10% vampirism of 30.1485), which comes to about
        // 85.916.
        assertEquals(100 - (20 * 0.995 * 1.01 - 3) + dealt * 0.1, stat(out, "Steve", "Health")[0], 0.001);

        // The blocked hit is expected to count as a parry for Steve, and his arrow as a projectile
        // hit.
        out = run("Alex hit Steve 5 blocked", "Steve shoot Alex Arrow_Crude 5");
        assertPrinted(out, "[Steve] chat: +15 Agility XP");
        assertPrinted(out, "[Steve] chat: +16 Agility XP");

        // The iron hatchet needs Woodcutting 20, so the hit is cancelled and no critical-hit XP
        // follows.
        out = run("Steve hold Tool_Hatchet_Iron", "Steve hit Alex 10");
        assertPrinted(out, "[Steve] notification (Warning): Item Locked! | Requires Woodcutting Level 20");
        assertPrinted(out, "[world] Alex damage cancelled");
        assertNotPrinted(out, "+14");
    }

    @Test
    void skillLevelsShrinkFallDamageAndChangeHitsAsTheCodeSays() throws Exception {
        // Levels come from each skill's own curve: base 50, multiplier 1, so level L needs 25 * L * (L - 1) XP.
        prepare(s -> {
            // Cloning the agility skill gives attack and defense the same XP curve, so the XP
            // below maps to known levels.
            for (String id : List.of("attack", "defense")) {
                JsonObject copy = skill(s, "agility").deepCopy();
                copy.addProperty("id", id);
                s.add(copy);
            }
        }, c -> { },
                player("Steve", "agility", 2250, "attack", 2250),
                player("Alex", "agility", 25 * 100 * 99, "defense", 25 * 40 * 39),
                player("Bob", "defense", 10_000_000));
        // Expected levels: Steve is agility 10 and attack 10 (2250 XP), Alex is agility 100 and
        // defense 40, and Bob's defense level is very high.
        List<String> out = run("join Steve", "join Alex", "join Bob", "Steve fall 20", "Alex fall 20",
                "Steve hit Alex 100", "Steve hit Bob 100");
        // Agility 10 cuts fall damage to 0.9 times, while Alex at agility 100 is expected to take
        // none at all.
        assertEquals(20 * 0.9, num(out, "Steve took "), 0.001);
        assertPrinted(out, "[world] Alex took 0.0 damage");
        // Steve's attack 10 gives x1.1, Alex's defense 40 gives x0.8, and Bob's far higher defense
        // is expected to stop at x0.5.
        assertEquals(100 * 0.8 * 1.1, num(out, "Alex took "), 0.001);
        assertEquals(100 * 0.5 * 1.1, num(out, "Bob took "), 0.001);
    }

    @Test
    void playerDeathGrantsDeathXpAndTheKillerKillXp() throws Exception {
        prepare(s -> {
            triggers(s).add(trigger("PLAYER_DEATH", 13));
            triggers(s).add(trigger("PLAYER_KILL", 12));
        }, c -> { });
        // 1000 damage kills Alex, so he gets death XP and Steve, as the killer, gets kill XP.
        List<String> out = run("join Steve", "join Alex", "Steve hit Alex 1000");
        assertPrinted(out, "[world] Alex died");
        assertPrinted(out, "[Alex] chat: +13 Agility XP");
        assertPrinted(out, "[Steve] chat: +12 Agility XP");
        // A fall death has no killing player, so only the death trigger fires.
        out = run("Alex fall 1000");
        assertPrinted(out, "[Alex] chat: +13 Agility XP");
        assertNotPrinted(out, "+12");
    }

    @Test
    void staminaRegenerationRaisesStaminaUpToItsMax() throws Exception {
        prepare(s -> { }, c -> {
            // Stamina's max is set to 20 with a regen rate of 2, and the ticks advance half a
            // second each.
            c.getAsJsonObject("defaultStats").addProperty("Stamina", 20);
            c.getAsJsonObject("defaultStats").addProperty("stamina_regen", 2);
        });
        // Four half-second ticks are expected to leave stamina at 14.
        List<String> out = run("join Steve", "wait 1.5", "tick 4 0.5", "Steve stats");
        assertEquals(14, stat(out, "Steve", "Stamina")[0], 0.001);
        // Ten more seconds of regen would pass 20, so the value must stop at the max of 20.
        out = run("tick 20 0.5", "Steve stats");
        assertEquals(20, stat(out, "Steve", "Stamina")[0], 0.001);
        assertEquals(20, stat(out, "Steve", "Stamina")[1], 0.001);
    }

    @Test
    void magneticPickupPullsItemsFromMiningLevel15() throws Exception {
        // Mining XP sits just below level 15, so one stone break must cross it.
        prepare(s -> { }, c -> { }, player("Steve", "mining", 50 * 1015 - 5));
        List<String> out = run("join Steve", "drop Rock_Stone near Steve", "tick");
        assertPrinted(out, "item 1x Rock_Stone spawned at (3.00, 64.00, 0.00)");
        // Below level 15 the dropped item stays where it spawned.
        assertNotPrinted(out, "moved to");
        out = run("Steve hold Tool_Pickaxe_Crude", "Steve break Rock_Stone", "tick");
        assertPrinted(out, "Level Up! Mining 15");
        // Once level 15 is reached, the item is pulled 0.1 along x on the next tick.
        assertPrinted(out, "item 1x Rock_Stone moved to (2.90, 64.00, 0.00)");
    }

    @Test
    void levelUpNotifiesAndAppliesStatAndItemUnlocks() throws Exception {
        // Alex has XP notifications off. The test expects he still gets the level-up notification
        // and sound.
        JsonObject alex = player("Alex", "agility", 1795);
        alex.addProperty("showXpNotifications", false);
        prepare(s -> {
            JsonArray u = skill(s, "agility").getAsJsonArray("unlocks");
            u.add(unlock("STAT_HEALTH", 10, false, "FLAT", 25));
            JsonObject sword = unlock("ITEM", 10, false, "FLAT", 2);
            sword.addProperty("target", "Weapon_Sword_Crude");
            u.add(sword);
        }, c -> { }, player("Steve", "agility", 2245), alex);
        List<String> out = run("join Steve", "join Alex", "wait 1.5", "Steve move jumping", "Alex move jumping",
                "tick", "Steve stats", "Alex stats");
        assertPrinted(out, "[Steve] notification (Success): Level Up! Agility 10 | You are now level 10");
        assertPrinted(out, "[Steve] title: MILESTONE REACHED | Agility Level 10");
        assertPrinted(out, "[Steve] sound: sfx/ui/level_up.ogg");
        assertPrinted(out, "[Steve] chat: §aCongratulations! You reached Agility Level 10!");
        assertPrinted(out, "[Steve] notification (Success): Reward Unlocked! | You received 2x Weapon_Sword_Crude");
        // The FLAT 25 health unlock at level 10 raises Steve's max from 100 to 125; Alex stays at
        // level 9, below it.
        assertEquals(125, stat(out, "Steve", "Health")[1], 0.001);
        ItemStack sword = hotbar("Steve");
        assertEquals("Weapon_Sword_Crude", sword.getItemId());
        assertEquals(2, sword.getQuantity());

        assertPrinted(out, "[Alex] notification (Success): Level Up! Agility 9 | You are now level 9");
        assertPrinted(out, "[Alex] sound: sfx/ui/level_up.ogg");
        // Alex reaches only level 9, and no milestone title or congratulation chat is expected for
        // him.
        assertNotPrinted(out, "[Alex] title");
        assertNotPrinted(out, "[Alex] chat: §aCongratulations");
        assertEquals(100, stat(out, "Alex", "Health")[1], 0.001);

        // Stopping the server writes the player file, which is then read back.
        server.stop();
        // The saved movement speed is 0.005 for each level above 1, so level 10 gives 0.045.
        assertEquals(0.005 * 9, playerFile("Steve").getAsJsonObject("customStats").get("dalnoria:movement_speed").getAsDouble(), 1e-9);
    }

    @Test
    void oneGrantAcrossTwoLevelsHandlesEachAndPercentOfBaseDoesNotCompound() throws Exception {
        prepare(s -> {
            // A 500 XP jump takes Steve from 1795 (level 8) to 2295, past both 1800 and 2250, so
            // it grants levels 9 and 10 at once.
            triggers(s).forEach(t -> { if (t.getAsJsonObject().get("type").getAsString().equals("JUMP")) t.getAsJsonObject().addProperty("xpReward", 500); });
            JsonArray u = skill(s, "agility").getAsJsonArray("unlocks");
            // An every-level PERCENT_BASE unlock must add 10% of the base each level, not 10% of
            // the growing total.
            u.add(unlock("STAT_HEALTH", 2, true, "PERCENT_BASE", 10));
            JsonObject sword = unlock("ITEM", 9, false, "FLAT", 1);
            sword.addProperty("target", "Weapon_Sword_Crude");
            u.add(sword);
        }, c -> { }, player("Steve", "agility", 1795));
        List<String> out = run("join Steve", "wait 1.5", "Steve move jumping", "tick", "Steve stats");
        assertPrinted(out, "Level Up! Agility 9");
        assertPrinted(out, "Level Up! Agility 10");
        assertEquals("Weapon_Sword_Crude", hotbar("Steve").getItemId());
        // What a full recalculation gives: 10% of the base 100 for each of levels 2 to 10.
        assertEquals(190, stat(out, "Steve", "Health")[1], 0.001);
    }

    @Test
    void joinAppliesDefaultStatsAndUnlocksOnceAfterASecond() throws Exception {
        // 150 agility XP is level 3, so the level-2 FLAT 10 health unlock applies.
        prepare(s -> skill(s, "agility").getAsJsonArray("unlocks").add(unlock("STAT_HEALTH", 2, false, "FLAT", 10)), c -> {
            c.getAsJsonObject("defaultStats").addProperty("Health", 150);
            c.getAsJsonObject("defaultStats").addProperty("dalnoria:movement_speed", 0.1);
        }, player("Steve", "agility", 150));
        List<String> out = run("join Steve", "Steve stats");
        // Before the one-second delay, the max is still the plain 100, and the default of 150 has
        // not been applied yet.
        assertEquals(100, stat(out, "Steve", "Health")[1], 0.001);
        assertPrinted(out, "[Steve] stat movement speed: 5.5");
        // Doing the wait, leave and join twice shows the defaults and unlocks are applied once,
        // not stacked on each join.
        for (int join = 0; join < 2; join++) {
            out = run("wait 1.5", "Steve stats", "leave Steve", "join Steve");
            // 150 from the default stats plus the FLAT 10 unlock gives 160.
            assertEquals(160, stat(out, "Steve", "Health")[1], 0.001);
            // The base speed of 5.5 is scaled by 1, plus the default 0.1, plus 0.005 for each of
            // the 2 levels above 1.
            assertEquals(5.5 * (1 + 0.1 + 0.005 * 2), num(out, "stat movement speed: "), 1e-5);
        }
    }

    @Test
    void defaultMiningSpeedSpeedsMiningAndShowsWithTheUnlock() throws Exception {
        prepare(s -> { }, c -> c.getAsJsonObject("defaultStats").addProperty("mining_speed", 0.5),
                player("Steve", "mining", 250));
        List<String> out = run("join Steve", "wait 1.5", "Steve hold Tool_Pickaxe_Crude", "Steve break Rock_Stone",
                "Steve /skills");
        // The break damage is expected as a base of 1.03 times 1, plus the configured 0.5 and a
        // 0.02 level bonus.
        assertEquals(1.03 * (1 + 0.5 + 0.02), num(out, "damage Rock_Stone: "), 1e-5);
        assertPrinted(out, "Block Break Speed");
        // The page shows the same 0.5 + 0.02 as 52.0%.
        assertPrinted(out, "#StatValue.Text = 52.0%");
    }

    // --- rules the jobs rest on ---

    @Test
    void unlockValueTypesAndEveryLevelUnlocksAtLevel3() throws Exception {
        prepare(s -> {
            JsonArray u = skill(s, "agility").getAsJsonArray("unlocks");
            u.add(unlock("STAT_HEALTH", 2, false, "FLAT", 10));
            u.add(unlock("STAT_HEALTH", 2, false, "PERCENT_BASE", 10));
            u.add(unlock("STAT_HEALTH", 2, false, "PERCENT_TOTAL", 10));
            u.add(unlock("STAT_STAMINA", 1, true, "FLAT", 2));
            u.add(unlock("STAT_STAMINA", 2, true, "PERCENT_TOTAL", 10));
            u.add(unlock("STAT_OXYGEN", 2, true, "FLAT", 5));
            u.add(unlock("STAT_OXYGEN", 4, false, "FLAT", 1000));
            u.add(unlock("STAT_STRENGTH", 2, false, "FLAT", 10));
            u.add(unlock("STAT_STRENGTH", 3, false, "PERCENT_TOTAL", 50));
        }, c -> { }, player("Steve", "agility", 150));
        List<String> out = run("join Steve", "wait 1.5", "Steve stats");
        // FLAT 10 plus 10% of the base 100 gives 120, then PERCENT_TOTAL multiplies it by 1.1 to
        // give 132.
        assertEquals((100 + 10 + 10) * 1.1, stat(out, "Steve", "Health")[1], 0.001);
        // Base 10 plus two every-level grants of 2 gives 14, then the two every-level 10% totals
        // give x1.21.
        assertEquals((10 + 2 * 2) * 1.1 * 1.1, stat(out, "Steve", "Stamina")[1], 0.001);
        // The every-level FLAT 5 applies for levels 2 and 3; the 1000 waits for level 4.
        assertEquals(100 + 2 * 5, stat(out, "Steve", "Oxygen")[1], 0.001);
        server.stop();
        // FLAT 10 at level 2 then 50% of the total at level 3 gives 15.
        assertEquals(15, playerFile("Steve").getAsJsonObject("customStats").get("strength").getAsDouble(), 1e-9);
    }

    @Test
    void killTriggersFollowDenyListLevelWindowAndCooldown() throws Exception {
        JsonObject denied = trigger("ENTITY_KILL", 11);
        // The deny entry is lower case yet is expected to block the Trork_Warrior kill.
        denied.getAsJsonArray("denyList").add("warrior");
        // The 60 second cooldown lets the Skeleton kill grant +11 but not the Sheep kill right
        // after it.
        denied.addProperty("cooldown", 60);
        JsonObject higher = trigger("ENTITY_KILL", 31);
        // minLevel 2 keeps this trigger silent for a new level-1 player.
        higher.addProperty("minLevel", 2);
        prepare(s -> {
            triggers(s).add(denied);
            triggers(s).add(higher);
        }, c -> { });
        List<String> out = run("join Steve", "Steve kill Trork_Warrior");
        assertNotPrinted(out, "Agility XP");
        out = run("Steve kill Skeleton", "Steve kill Sheep");
        assertEquals(1, count(out, "[Steve] chat: +11 Agility XP"));
        assertNotPrinted(out, "+31");
    }

    @Test
    void projectileHitsGrantOnlyTriggersWhoseAllowListNamesTheProjectile() throws Exception {
        JsonObject arrow = trigger("PROJECTILE_HIT", 16);
        // ARROW in upper case is expected to match the Arrow_Crude projectile, while bomb matches
        // nothing here.
        arrow.getAsJsonArray("allowList").add("ARROW");
        JsonObject bomb = trigger("PROJECTILE_HIT", 26);
        bomb.getAsJsonArray("allowList").add("bomb");
        prepare(s -> {
            triggers(s).add(arrow);
            triggers(s).add(bomb);
        }, c -> { });
        List<String> out = run("join Steve", "join Alex", "Steve shoot Alex Arrow_Crude 5");
        assertPrinted(out, "[Steve] chat: +16 Agility XP");
        assertNotPrinted(out, "+26");
    }

    // --- helpers ---

    /** Stops the server; edits skills.json and config.json (XP notifications on by default); writes player files. */
    private void prepare(Consumer<JsonArray> skills, Consumer<JsonObject> config, JsonObject... players) throws Exception {
        // The files are edited inside restart's callback, so they change while the server is
        // stopped and load on the next start.
        restart(() -> {
            try {
                JsonArray s = skillsFile();
                skills.accept(s);
                Files.writeString(DATA.resolve("skills.json"), s.toString());
                JsonObject c = JsonParser.parseString(Files.readString(DATA.resolve("config.json"))).getAsJsonObject();
                // XP notifications are switched on before the config consumer runs, so a test can
                // still override them.
                c.addProperty("defaultXpNotifications", true);
                config.accept(c);
                Files.writeString(DATA.resolve("config.json"), c.toString());
                for (JsonObject p : players) {
                    // Player files are named by the UUID that the console server derives from the
                    // player name.
                    Files.writeString(DATA.resolve(ConsoleServer.uuidOf(p.get("playerName").getAsString()) + ".json"), p.toString());
                }
            } catch (IOException e) {
                // The callback cannot throw a checked IOException, so it is wrapped to fail the
                // test.
                throw new IllegalStateException(e);
            }
        });
    }

    static JsonArray triggers(JsonArray skills) {
        // Every trigger added by these tests goes to the agility skill, so all XP lines read
        // Agility XP.
        return skill(skills, "agility").getAsJsonArray("triggers");
    }

    /** A player file with XP notifications on and the given skill, XP pairs. */
    static JsonObject player(String name, Object... skillXp) {
        JsonObject p = new JsonObject();
        p.addProperty("playerName", name);
        p.addProperty("showXpNotifications", true);
        JsonObject xp = new JsonObject();
        // The arguments alternate skill id and XP amount. An odd count or a wrong type throws at
        // runtime.
        for (int i = 0; i < skillXp.length; i += 2) xp.addProperty((String) skillXp[i], (Number) skillXp[i + 1]);
        p.add("experience", xp);
        return p;
    }

    static JsonObject unlock(String type, int level, boolean everyLevel, String valueType, double amount) {
        JsonObject u = new JsonObject();
        u.addProperty("type", type);
        u.addProperty("level", level);
        u.addProperty("everyLevel", everyLevel);
        u.addProperty("valueType", valueType);
        // The target is empty by default; ITEM unlocks set it afterwards.
        u.addProperty("target", "");
        u.addProperty("amount", amount);
        return u;
    }

    static int count(List<String> out, String text) {
        // Counts the lines that contain the text anywhere, not only exact matches.
        return (int) out.stream().filter(l -> l.contains(text)).count();
    }

    /** What follows the text on the last line that has it. */
    static String after(List<String> out, String text) {
        // Scanning from the end returns the latest value when a line such as a stats line is
        // printed more than once.
        for (int i = out.size() - 1; i >= 0; i--) {
            int at = out.get(i).indexOf(text);
            if (at >= 0) return out.get(i).substring(at + text.length());
        }
        fail("no '" + text + "' in:\n" + String.join("\n", out));
        // fail always throws, so this return is never reached.
        return null;
    }

    /** The number printed right after the text, on the last line that has it. */
    static double num(List<String> out, String text) {
        // Only the first space-separated token is parsed, so trailing words such as "damage" are
        // dropped.
        return Double.parseDouble(after(out, text).split(" ")[0]);
    }

    /** Value and max of a stat from the last `NAME stats` line printed for it. */
    static double[] stat(List<String> out, String who, String stat) {
        // Stats print as value/max; index 0 is the current value and index 1 is the max.
        String[] valueMax = after(out, "[" + who + "] stat " + stat + ": ").split("/");
        return new double[] {Double.parseDouble(valueMax[0]), Double.parseDouble(valueMax[1])};
    }

    private static ItemStack hotbar(String name) {
        Ref<EntityStore> ref = Universe.get().getPlayer(ConsoleServer.uuidOf(name)).getReference();
        List<ItemStack> stacks = ref.getStore().getComponent(ref, Player.getComponentType()).getInventory().getHotbar().getStacks();
        // The check demands exactly one hotbar stack, so the item granted must be the only one
        // held.
        assertTrue(stacks.size() == 1, stacks.toString());
        return stacks.get(0);
    }
}
