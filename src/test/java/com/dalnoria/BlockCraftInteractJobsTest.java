/*
 * Plays block breaking and placing, crafting and interactions through console lines, then checks
 * chat, world and inventory output and the XP saved in Steve's player file. Several tests change
 * data first: editSkills changes the skills, while defaultStats and editJson rewrite config or
 * player JSON inside restart. experience reads saved XP after server.stop(), damage takes the last
 * printed block damage, and craftingStates reads the timed crafting system's per-player map by
 * reflection.
 */
package com.dalnoria;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Block, crafting and interaction jobs, one test each, typed as console lines. */
class BlockCraftInteractJobsTest extends ServerTestBase {

    @Test
    void breakingATrunkWithAHatchetGrantsWoodcuttingXp() throws Exception {
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve hold Tool_Hatchet_Crude", "Steve break Wood_Oak_Trunk");
        // A crude hatchet on an oak trunk grants 25 Woodcutting XP and the normal single drop,
        // with no bonus.
        assertPrinted(out, "[Steve] chat: +25 Woodcutting XP");
        assertPrinted(out, "[world] break Wood_Oak_Trunk drops [1x Wood_Oak_Trunk]");
        assertNotPrinted(out, "Bonus Drop!");
        // Breaking the trunk with no item or with a pickaxe gives no Woodcutting XP, so the
        // trigger depends on the held tool.
        out = run("Steve hold nothing", "Steve break Wood_Oak_Trunk", "Steve hold Tool_Pickaxe_Crude", "Steve break Wood_Oak_Trunk");
        assertNotPrinted(out, "Woodcutting XP");
        server.stop();
        // Read after the stop, the file shows that only the first break counted.
        assertEquals(25, experience("woodcutting"));
    }

    @Test
    void lockedToolOrBlockCancelsTheBreak() throws Exception {
        // Locks Ore_Iron_Stone behind Mining level 10 before the server runs.
        editSkills(s -> skill(s, "mining").getAsJsonArray("lockedItems").add(locked("Ore_Iron_Stone", 10)));
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve hold Tool_Hatchet_Iron", "Steve break Wood_Oak_Trunk");
        // The iron hatchet needs Woodcutting 20, so the break is cancelled and no XP is granted.
        assertPrinted(out, "[Steve] chat: You need Woodcutting Level 20 to use this item!");
        assertPrinted(out, "[world] break Wood_Oak_Trunk cancelled");
        assertNotPrinted(out, "Woodcutting XP");
        out = run("Steve hold Tool_Pickaxe_Crude", "Steve break Ore_Iron_Stone");
        // A locked block is refused even with a usable tool, and the message names the block
        // instead of the item.
        assertPrinted(out, "[Steve] chat: You need Mining Level 10 to break this block!");
        assertPrinted(out, "[world] break Ore_Iron_Stone cancelled");
        assertNotPrinted(out, "Mining XP");
    }

    @Test
    void bonusDropsSpawnAgainAndDurabilityModifierWearsOrRepairsTheTool() throws Exception {
        // A bonus drop chance of 1 from level 1, combined below with a durability modifier of -3.
        editSkills(s -> skill(s, "woodcutting").getAsJsonArray("unlocks").add(statUnlock("STAT_BONUS_DROP_CHANCE", 1)));
        defaultStats("{\"dalnoria:durability_modifier\": -3}");
        List<String> out = run("join Steve", "wait 1.5", "Steve hold Tool_Hatchet_Crude", "Steve break Wood_Oak_Trunk", "Steve inventory");
        assertPrinted(out, "[Steve] notification (Success): Bonus Drop! | You found extra items!");
        assertPrinted(out, "[world] item 1x Wood_Oak_Trunk spawned at (0.50, 64.50, 2.50)");
        // From a full 100, one break leaves the hatchet at 97.0.
        assertPrinted(out, "[Steve] hotbar 0: 1x Tool_Hatchet_Crude (durability 97.0/100.0)");

        defaultStats("{\"dalnoria:durability_modifier\": 5}");
        // The hold line's extra numbers give a count of 1 and durability 40, and with modifier 5
        // the break leaves 45, so a positive value repairs.
        out = run("join Steve", "wait 1.5", "Steve hold Tool_Hatchet_Crude 1 40", "Steve break Wood_Oak_Trunk", "Steve inventory");
        assertPrinted(out, "[Steve] hotbar 0: 1x Tool_Hatchet_Crude (durability 45.0/100.0)");
    }

    @Test
    void blockDamageGrowsWithMiningLevelAndMiningSpeed() throws Exception {
        run("join Steve", "Steve hold Tool_Pickaxe_Crude");
        float base = damage(run("Steve break Rock_Stone"));
        // The crude pickaxe's damage on stone with no Mining level and no speed bonus.
        assertEquals(1.01f, base, 1e-4);
        server.stop();
        // 1000 XP: Mining level 4 (+4% damage, +0.03 mining speed).
        restart(() -> {
            editJson(ConsoleServer.uuidOf("Steve") + ".json", f -> f.getAsJsonObject("experience").addProperty("mining", 1000));
            editJson("config.json", c -> c.add("defaultStats", JsonParser.parseString("{\"dalnoria:mining_speed\": 0.5}")));
        });
        float faster = damage(run("join Steve", "wait 1.5", "Steve hold Tool_Pickaxe_Crude", "Steve break Rock_Stone"));
        // Expected 1.04 × 1.53 ≈ 1.591: +4% from level 4, times 1 plus the 0.5 default speed plus
        // 0.03 from the level.
        assertEquals(1.04 * 1.53, faster, 1e-3);
    }

    @Test
    void placingABlockGrantsPlaceBlockXp() throws Exception {
        // Adds a PLACE_BLOCK trigger worth 7 XP to Agility.
        editSkills(s -> skill(s, "agility").getAsJsonArray("triggers").add(trigger("PLACE_BLOCK", 7)));
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve hold Rock_Stone", "Steve place Rock_Stone");
        assertPrinted(out, "[world] place Rock_Stone placed");
        assertPrinted(out, "[Steve] chat: +7 Agility XP");
    }

    @Test
    void craftingALockedItemIsCancelled() {
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve craft Recipe_Tool_Hatchet_Iron", "Steve inventory");
        assertPrinted(out, "[Steve] notification (Warning): Crafting Locked | Requires Woodcutting Level 20");
        assertPrinted(out, "[world] craft Recipe_Tool_Hatchet_Iron cancelled");
        assertNotPrinted(out, "Crafting XP");
        // Hotbar slot 0 stays empty because the cancelled craft produced nothing.
        assertNotPrinted(out, "hotbar 0");
    }

    @Test
    void craftingGrantsCraftItemXp() throws Exception {
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve craft Recipe_Ingredient_Stick");
        assertPrinted(out, "[Steve] chat: +25 Crafting XP");
        server.stop();
        assertEquals(25, experience("crafting"));
    }

    @Test
    void timedCraftingGrantsXpPerCompletedItemAndLeaveDropsTheState() throws Exception {
        // One queued stick completes within two ticks and grants 25 XP.
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve queue Recipe_Ingredient_Stick 1", "tick 2");
        assertPrinted(out, "[Steve] chat: +25 Crafting XP");
        out = run("Steve queue Recipe_Ingredient_Stick 3", "tick", "tick", "tick", "tick");
        // Three queued sticks grant 25 XP each over four ticks, counted line by line.
        assertEquals(3, out.stream().filter(l -> l.equals("[Steve] chat: +25 Crafting XP")).count(), String.join("\n", out));
        assertTrue(craftingStates().containsKey(ConsoleServer.uuidOf("Steve")));
        run("leave Steve");
        // Leaving removes Steve's entry from the timed crafting map.
        assertFalse(craftingStates().containsKey(ConsoleServer.uuidOf("Steve")));
        server.stop();
        // One craft and then three, at 25 XP each, make 100.
        assertEquals(100, experience("crafting"));
    }

    @Test
    void craftingProficiencyDoublesTheOutput() throws Exception {
        defaultStats("{\"crafting_proficiency\": 1}");
        List<String> out = run("join Steve", "wait 1.5", "Steve craft Recipe_Ingredient_Stick", "Steve inventory");
        assertPrinted(out, "[Steve] chat: Crafting Proficiency! Double Drops!");
        // With proficiency 1 the doubled output shows as 4 sticks in hotbar slot 0 and in storage
        // slot 0.
        assertPrinted(out, "[Steve] hotbar 0: 4x Ingredient_Stick");
        assertPrinted(out, "[Steve] storage 0: 4x Ingredient_Stick");
    }

    @Test
    void interactingWithALockedItemIsCancelledOtherwiseGrantsXp() throws Exception {
        JsonObject t = trigger("INTERACT", 4);
        // The trigger's allow list holds only "entity".
        t.getAsJsonArray("allowList").add("entity");
        editSkills(s -> skill(s, "agility").getAsJsonArray("triggers").add(t));
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve hold Tool_Pickaxe_Iron", "Steve interact entity");
        // The iron pickaxe needs Mining 20, so the interaction is cancelled before any XP is
        // granted.
        assertPrinted(out, "[Steve] notification (Warning): Item Locked! | Requires Mining Level 20");
        assertPrinted(out, "[world] interact entity cancelled");
        assertNotPrinted(out, "Agility XP");
        out = run("Steve hold Tool_Pickaxe_Crude", "Steve interact entity", "wait 0.2", "Steve interact block");
        assertPrinted(out, "[world] interact entity done");
        // Exactly one +4 line: the entity interaction grants it and the block interaction does
        // not.
        assertEquals(1, out.stream().filter(l -> l.equals("[Steve] chat: +4 Agility XP")).count(), String.join("\n", out));
    }

    @Test
    void usingABlockGrantsInteractXpThroughEitherEvent() throws Exception {
        JsonObject t = trigger("INTERACT", 3);
        // The single "Bench" entry matches both Bench_Crafting and Bench_Loom below.
        t.getAsJsonArray("allowList").add("Bench");
        editSkills(s -> skill(s, "agility").getAsJsonArray("triggers").add(t));
        // Both events fire for one use; they share the trigger's cooldown, so XP is granted once.
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve use Bench_Crafting");
        assertEquals(1, out.stream().filter(l -> l.equals("[Steve] chat: +3 Agility XP")).count(), String.join("\n", out));
        // A block the ECS event has no type for ("unknown") is still granted through the global event.
        out = run("wait 0.2", "Steve use Bench_Loom");
        assertPrinted(out, "[Steve] chat: +3 Agility XP");
        server.stop();
        // Two uses at 3 XP each make 6.
        assertEquals(6, experience("agility"));
    }

    // --- helpers ---

    static JsonObject locked(String itemId, int level) {
        JsonObject l = new JsonObject();
        l.addProperty("itemId", itemId);
        l.addProperty("level", level);
        return l;
    }

    static JsonObject statUnlock(String type, double amount) {
        JsonObject u = new JsonObject();
        u.addProperty("type", type);
        u.addProperty("level", 1);
        u.addProperty("valueType", "FLAT");
        u.addProperty("amount", amount);
        return u;
    }

    /** Sets config.json's default stats while the server is stopped. */
    void defaultStats(String json) throws Exception {
        // Replaces the whole defaultStats object in config.json instead of merging into it.
        restart(() -> editJson("config.json", c -> c.add("defaultStats", JsonParser.parseString(json))));
    }

    static void editJson(String file, java.util.function.Consumer<JsonObject> edit) {
        try {
            // Reads, edits and rewrites the whole file, and turns any IOException into
            // IllegalStateException so lambdas can call this without declaring it.
            JsonObject o = JsonParser.parseString(Files.readString(DATA.resolve(file))).getAsJsonObject();
            edit.accept(o);
            Files.writeString(DATA.resolve(file), o.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static long experience(String skill) throws IOException {
        JsonObject xp = playerFile("Steve").getAsJsonObject("experience");
        // A skill with no saved entry counts as 0 XP.
        return xp.has(skill) ? xp.get(skill).getAsLong() : 0;
    }

    static float damage(List<String> out) {
        // Takes the last damage line and parses its final word, so "... 1.01" gives 1.01f; throws
        // if no damage line was printed.
        String line = out.stream().filter(l -> l.startsWith("[world] damage ")).reduce((a, b) -> b).orElseThrow();
        return Float.parseFloat(line.substring(line.lastIndexOf(' ') + 1));
    }

    private static Map<?, ?> craftingStates() throws ReflectiveOperationException {
        // Reads DalnoRia's private timedCraftingSystem field, then that object's playerJobStates
        // map, both by reflection with the access checks turned off.
        Field system = DalnoRia.class.getDeclaredField("timedCraftingSystem");
        system.setAccessible(true);
        Object timed = system.get(DalnoRia.getInstance());
        Field states = timed.getClass().getDeclaredField("playerJobStates");
        states.setAccessible(true);
        return (Map<?, ?>) states.get(timed);
    }
}
