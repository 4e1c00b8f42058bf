/*
 * Checks trigger matching by adding BLOCK_BREAK and PLAYER_CHAT triggers to agility, or an item
 * requirement to crafting, through editSkills, then acting as Steve and reading the XP chat lines.
 * Each test runs /skillstoggle before acting, and its assertions look for or count the chat lines
 * that follow. Matching is judged only from what the console prints.
 */
package com.dalnoria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules the block, crafting and interaction jobs rest on: lists, values, cooldown, levels, requirements. */
class TriggerRulesTest extends ServerTestBase {

    /** A BLOCK_BREAK trigger on agility, which has no item requirement. */
    private static JsonObject breakTrigger(int xp, String allow, String deny, String xpValues) {
        // Starts from the open trigger, whose lists are empty; a null argument keeps that field as
        // it is.
        JsonObject t = trigger("BLOCK_BREAK", xp);
        // Lists and values are given as JSON text and parsed here into JSON elements.
        if (allow != null) t.add("allowList", JsonParser.parseString(allow));
        if (deny != null) t.add("denyList", JsonParser.parseString(deny));
        if (xpValues != null) t.add("xpValues", JsonParser.parseString(xpValues));
        return t;
    }

    private void agilityTriggers(JsonObject... triggers) throws Exception {
        editSkills(s -> {
            JsonArray list = skill(s, "agility").getAsJsonArray("triggers");
            // Appended after the skill's existing triggers, which stay in place.
            for (JsonObject t : triggers) list.add(t);
        });
    }

    private static long count(List<String> out, String line) {
        // Counts only whole lines that are equal, so a line that merely contains the text is not
        // counted.
        return out.stream().filter(l -> l.equals(line)).count();
    }

    @Test
    void allowAndDenyListsMatchPartsOfTheIdAndExactXpValuesWinOverPartialOnes() throws Exception {
        // Worked through: Wood_Oak_Trunk passes via wood, and the exact key wood_oak_trunk gives 9
        // over oak's 5; Ore_Iron_Stone passes via stone for 2; Birch is denied; Bench_Crafting
        // matches no allow entry. Upper and lower case differ between the ids and the entries.
        agilityTriggers(breakTrigger(1, "[\"wood\", \"stone\"]", "[\"birch\"]",
                "{\"wood_oak_trunk\": 9, \"oak\": 5, \"stone\": 2}"));
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve break Wood_Oak_Trunk");
        assertPrinted(out, "[Steve] chat: +9 Agility XP");
        out = run("Steve break Ore_Iron_Stone");
        assertPrinted(out, "[Steve] chat: +2 Agility XP");
        out = run("Steve break Wood_Birch_Trunk", "Steve break Bench_Crafting");
        assertNotPrinted(out, "Agility XP");
    }

    @Test
    void cooldownBlocksRepeatsPerTrigger() throws Exception {
        JsonObject oak = breakTrigger(3, "[\"oak\"]", null, null);
        // A cooldown of 60 on each trigger; the test expects it to outlast all three breaks.
        oak.addProperty("cooldown", 60);
        JsonObject birch = breakTrigger(4, "[\"birch\"]", null, null);
        birch.addProperty("cooldown", 60);
        agilityTriggers(oak, birch);
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve break Wood_Oak_Trunk", "Steve break Wood_Oak_Trunk",
                "Steve break Wood_Birch_Trunk");
        // The second oak break is blocked, but the birch trigger's own cooldown has not started,
        // so it still fires once.
        assertEquals(1, count(out, "[Steve] chat: +3 Agility XP"), String.join("\n", out));
        assertEquals(1, count(out, "[Steve] chat: +4 Agility XP"), String.join("\n", out));
    }

    @Test
    void triggerLevelRangeIncludesBothEnds() throws Exception {
        JsonObject fromTwo = breakTrigger(3, "[\"oak\"]", null, null);
        fromTwo.addProperty("minLevel", 2);
        JsonObject upToOne = breakTrigger(4, "[\"oak\"]", null, null);
        upToOne.addProperty("maxLevel", 1);
        // The chat trigger grants 50 XP, used to lift agility to level 2 between the breaks.
        agilityTriggers(fromTwo, upToOne, trigger("PLAYER_CHAT", 50));
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve break Wood_Oak_Trunk");
        // At level 1 only the trigger capped at maxLevel 1 fires, so the upper end of the range
        // counts.
        assertPrinted(out, "[Steve] chat: +4 Agility XP");
        assertNotPrinted(out, "+3 Agility XP");
        out = run("Steve say level up", "Steve break Wood_Oak_Trunk");
        assertPrinted(out, "Level Up! Agility 2");
        // At level 2 the minLevel 2 trigger fires, so the lower end counts, and the maxLevel 1
        // trigger no longer does.
        assertPrinted(out, "[Steve] chat: +3 Agility XP");
        assertNotPrinted(out, "+4 Agility XP");
    }

    @Test
    void itemInHandRequirementReadsTheHotbarWhenTheEventNamesNoItem() throws Exception {
        editSkills(s -> {
            JsonObject req = new JsonObject();
            req.addProperty("type", "ITEM_IN_HAND");
            req.add("allowList", JsonParser.parseString("[\"Hatchet\"]"));
            req.add("denyList", JsonParser.parseString("[\"Iron\"]"));
            // Added to crafting's requirements: the item in hand must match Hatchet and must not
            // match Iron.
            skill(s, "crafting").getAsJsonArray("requirements").add(req);
        });
        // The first craft has nothing held and the second holds an iron hatchet, which is denied;
        // neither craft may grant XP.
        List<String> out = run("join Steve", "Steve /skillstoggle", "Steve craft Recipe_Ingredient_Stick",
                "Steve hold Tool_Hatchet_Iron", "Steve craft Recipe_Ingredient_Stick");
        assertNotPrinted(out, "Crafting XP");
        out = run("Steve hold Tool_Hatchet_Crude", "Steve craft Recipe_Ingredient_Stick");
        // A crude hatchet matches Hatchet and not Iron, so the craft grants its 25 XP.
        assertPrinted(out, "[Steve] chat: +25 Crafting XP");
    }
}
