/*
 * Drives the /skillsadmin pages through the console client, then checks the printed UI updates,
 * chat lines and notifications as well as the saved skills, player and config JSON files.
 * skillsList brings Steve to Manage Skills, eventually polls a check because saves finish after
 * run returns, and config reads config.json afresh. Row indices follow the bundled skills: row 0
 * is Agility, 1 Crafting, 2 Mining and 3 Woodcutting until a test adds or deletes a skill. One
 * test opens AdminXpSetPage directly on the world thread because no page links to it.
 */
package com.dalnoria;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.ui.AdminXpSetPage;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dalnoria.PlayerPagesTest.assertNoUiError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The /skillsadmin pages, driven through the stand-in's client. */
class AdminPagesTest extends ServerTestBase {

    /** Steve is an admin on the Manage Skills page. */
    private List<String> skillsList() {
        // The permission is granted before the command, because without it the command is refused.
        return run("join Steve", "perm Steve dalnoria.admin", "Steve /skillsadmin", "Steve click #NavSkills");
    }

    /** Polls until the check holds (saves run asynchronously). */
    private static void eventually(Callable<Boolean> check) {
        // Tries the check up to 100 times with sleep(20) between tries, then fails the test.
        for (int i = 0; i < 100; i++) {
            try {
                if (check.call()) return;
            } catch (Exception ignored) {
                // the file is being written
            }
            sleep(20);
        }
        fail("condition never held");
    }

    private static JsonObject config() throws java.io.IOException {
        // Reads and parses the file on every call, so each poll sees the latest write.
        return JsonParser.parseString(Files.readString(DATA.resolve("config.json"))).getAsJsonObject();
    }

    @Test
    void adminIsRefusedWithoutPermissionThenNavigatesTheSidebar() {
        List<String> out = run("join Steve", "Steve /skillsadmin");
        // Without dalnoria.admin the command answers with this message and opens no page.
        assertPrinted(out, "You do not have permission to use this command. (Requires: dalnoria.admin)");
        assertNotPrinted(out, "page DalnoRia/admin.ui opened");

        // Once the permission is granted, the same command opens the hub on the Information page.
        out = run("perm Steve dalnoria.admin", "Steve /skillsadmin");
        assertPrinted(out, "#PageTitle.Text = Information");
        assertPrinted(run("Steve click #NavSkills"), "#PageTitle.Text = Manage Skills");
        assertPrinted(run("Steve click #NavAddSkill"), "#PageTitle.Text = Create New Skill");
        // Manage Players is checked by its first row showing Steve, the only player online,
        // instead of by its title.
        assertPrinted(run("Steve click #NavPlayers"), "#PlayerList[0] #Name.Text = Steve");
        assertPrinted(run("Steve click #NavSettings"), "#PageTitle.Text = Settings");
        assertPrinted(run("Steve click #NavInfo"), "#PageTitle.Text = Information");
        // Appended to the output of the opening command, so one assertNoUiError covers both the
        // opening and the close.
        out.addAll(run("Steve click #CloseButton"));
        assertPrinted(out, "[Steve] page closed");
        assertNoUiError(out);
    }

    @Test
    void unknownPlayerNameFallsBackToInformation() {
        // A name that matches no player opens the hub as if no name had been given.
        List<String> out = run("join Steve", "perm Steve dalnoria.admin", "Steve /skillsadmin Nobody");
        assertPrinted(out, "#PageTitle.Text = Information");
        assertNotPrinted(out, "Editing:");
    }

    @Test
    void deleteNeedsASecondClickOnTheSameSkill() throws Exception {
        List<String> out = skillsList();
        assertPrinted(out, "#ContentContainer[1] #SkillName.Text = Crafting");
        // The first click only asks for confirmation.
        out = run("Steve click #ContentContainer[1] #DeleteButton");
        assertPrinted(out, "notification (Warning): Confirmation Required");
        // A click on another skill in between starts a confirmation for that skill, so the next
        // click on Crafting asks again and does not delete.
        out = run("Steve click #ContentContainer[2] #DeleteButton", "Steve click #ContentContainer[1] #DeleteButton");
        assertNotPrinted(out, "Skill deleted.");
        out = run("Steve click #ContentContainer[1] #DeleteButton");
        assertPrinted(out, "[Steve] chat: Skill deleted.");
        // After the delete, Mining moves up into row 1.
        assertPrinted(out, "#ContentContainer[1] #SkillName.Text = Mining");
        assertNoUiError(out);
        // The file holds one entry per skill, so four skills less Crafting leave 3.
        assertEquals(3, skillsFile().size());
        assertTrue(skillsFile().toString().contains("\"mining\""));
        assertTrue(!skillsFile().toString().contains("\"crafting\""));
    }

    @Test
    void skillEditorCreatesAndEditsSkillsAndGuardsLeaving() throws Exception {
        skillsList();
        // Saving an empty new skill fails validation on the display name.
        List<String> out = run("Steve click #NavAddSkill", "Steve click #SaveButton");
        assertPrinted(out, "notification (Warning): Validation Error | Display Name cannot be empty.");
        // The typed numbers are saved as decimals for baseXp and multiplier and as an integer for
        // maxLevel.
        out = run("Steve type #NameField Fishing", "Steve type #DescriptionField Catch fish", "Steve type #BaseXpField 80",
                "Steve type #MultiplierField 1.5", "Steve type #MaxLevelField 60", "Steve click #SaveButton");
        assertPrinted(out, "[Steve] chat: Skill saved: Fishing");
        assertPrinted(out, "#ContentContainer[2] #SkillName.Text = Fishing");
        // The new skill is found by its display name, since its id key is never typed in the
        // editor.
        JsonObject fishing = skillsFile().asList().stream().map(e -> e.getAsJsonObject())
                .filter(s -> s.get("displayName").getAsString().equals("Fishing")).findFirst().orElseThrow();
        assertEquals("Catch fish", fishing.get("description").getAsString());
        assertEquals(80.0, fishing.get("baseXp").getAsDouble());
        assertEquals(1.5, fishing.get("multiplier").getAsDouble());
        assertEquals(60, fishing.get("maxLevel").getAsInt());

        // Mining is row 3 now that Fishing is listed. The first locked item is moved down and the
        // second unlock up, and row 8, the last of Mining's nine locked items, has no row below it
        // to move into.
        out = run("Steve click #ContentContainer[3] #EditButton", "Steve click #LockedItemListContainer[0] #MoveDown",
                "Steve click #UnlockListContainer[1] #MoveUp", "Steve click #LockedItemListContainer[8] #MoveDown");
        assertPrinted(out, "#LockedItemListContainer[0] #ItemName.Text = Tool_Pickaxe_Wood (Lvl 5)");
        assertPrinted(out, "#UnlockListContainer[0] #UnlockType.Text = STAT_BLOCKBREAK_SPEED (Lvl 1)");
        // Each remove button is clicked twice on its row, and the final sidebar click is refused
        // because the editor has unsaved changes.
        out = run("Steve click #TriggerListContainer[0] #RemoveTrigger", "Steve click #TriggerListContainer[0] #RemoveTrigger",
                "Steve click #RequirementListContainer[0] #RemoveRequirement", "Steve click #RequirementListContainer[0] #RemoveRequirement",
                "Steve click #UnlockListContainer[1] #RemoveUnlock", "Steve click #UnlockListContainer[1] #RemoveUnlock",
                "Steve click #LockedItemListContainer[1] #RemoveLockedItem", "Steve click #LockedItemListContainer[1] #RemoveLockedItem",
                "Steve type #NameField Digging", "Steve click #NavInfo");
        assertPrinted(out, "[Steve] chat: Locked Item removed.");
        assertPrinted(out, "notification (Warning): Unsaved Changes | Please Save or Cancel first.");
        assertNotPrinted(out, "#PageTitle.Text = Information");
        // Save still works after the refused navigation, and the rename is kept.
        out.addAll(run("Steve click #SaveButton"));
        assertPrinted(out, "[Steve] chat: Skill saved: Digging");
        assertNoUiError(out);
        JsonObject mining = skill(skillsFile(), "mining");
        assertEquals("Digging", mining.get("displayName").getAsString());
        // Two removals each empty the trigger and requirement lists, and one removed unlock leaves
        // only the unlock that was moved up.
        assertEquals(0, mining.getAsJsonArray("triggers").size());
        assertEquals(0, mining.getAsJsonArray("requirements").size());
        assertEquals(1, mining.getAsJsonArray("unlocks").size());
        assertEquals("STAT_BLOCKBREAK_SPEED", mining.getAsJsonArray("unlocks").get(0).getAsJsonObject().get("type").getAsString());
        // After the swap Tool_Pickaxe_Wood is first, and removing row 1 leaves eight of the nine
        // locked items.
        assertEquals("Tool_Pickaxe_Wood", mining.getAsJsonArray("lockedItems").get(0).getAsJsonObject().get("itemId").getAsString());
        assertEquals("Tool_Pickaxe_Copper", mining.getAsJsonArray("lockedItems").get(1).getAsJsonObject().get("itemId").getAsString());
        assertEquals(8, mining.getAsJsonArray("lockedItems").size());
    }

    @Test
    void subEditorsPickATypeAndSaveIntoTheSkill() throws Exception {
        skillsList();
        List<String> out = run("Steve click #ContentContainer[0] #EditButton",
                "Steve click #AddRequirementButton", "Steve click #RequirementTypeButton", "Steve click #SelectionContainer[1] #Button",
                "Steve type #AllowListField Tool_Pickaxe_Iron, Rock_Stone", "Steve type #DenyListField Wood_Oak_Trunk",
                "Steve click #SaveButton",
                "Steve click #AddTriggerButton", "Steve click #TriggerTypeButton", "Steve click #SelectionContainer[1] #Button",
                "Steve type #AllowListField Rock_Stone", "Steve type #CooldownField 3", "Steve type #MinLevelField 2",
                "Steve type #MaxLevelField 9", "Steve type #XpRewardField 15", "Steve click #SaveButton",
                "Steve click #AddUnlockButton", "Steve click #TypeButton", "Steve click #SelectionContainer[0] #Button",
                "Steve type #LevelField 5", "Steve type #TargetField Tool_Pickaxe_Iron", "Steve type #AmountField 2",
                "Steve click #EveryLevelButton", "Steve click #SaveButton",
                "Steve click #AddLockedItemButton", "Steve type #ItemIdField Weapon_Axe_Iron", "Steve type #LevelField 7",
                "Steve click #SaveButton");
        // The new entries land after the existing ones: requirement row 0, trigger row 2, unlock
        // row 1 and locked item row 0.
        assertPrinted(out, "#RequirementListContainer[0] #RequirementType.Text = ITEM_IN_HAND");
        assertPrinted(out, "#TriggerListContainer[2] #TriggerType.Text = BLOCK_BREAK");
        assertPrinted(out, "#UnlockListContainer[1] #UnlockType.Text = ITEM (Lvl 5)");
        assertPrinted(out, "#LockedItemListContainer[0] #ItemName.Text = Weapon_Axe_Iron (Lvl 7)");
        out.addAll(run("Steve click #SaveButton"));
        assertPrinted(out, "[Steve] chat: Skill saved: Agility");
        assertNoUiError(out);

        JsonObject agility = skill(skillsFile(), "agility");
        // Comma-separated field text is split into trimmed array entries in typed order, for
        // example "Tool_Pickaxe_Iron, Rock_Stone" becomes two strings.
        assertEquals("[{\"type\":\"ITEM_IN_HAND\",\"allowList\":[\"Tool_Pickaxe_Iron\",\"Rock_Stone\"],\"denyList\":[\"Wood_Oak_Trunk\"]}]",
                agility.getAsJsonArray("requirements").toString());
        JsonObject trigger = agility.getAsJsonArray("triggers").get(2).getAsJsonObject();
        assertEquals("BLOCK_BREAK", trigger.get("type").getAsString());
        assertEquals("[\"Rock_Stone\"]", trigger.getAsJsonArray("allowList").toString());
        assertEquals(3, trigger.get("cooldown").getAsInt());
        assertEquals(2, trigger.get("minLevel").getAsInt());
        assertEquals(9, trigger.get("maxLevel").getAsInt());
        assertEquals(15, trigger.get("xpReward").getAsInt());
        JsonObject unlock = agility.getAsJsonArray("unlocks").get(1).getAsJsonObject();
        assertEquals("ITEM", unlock.get("type").getAsString());
        assertEquals(5, unlock.get("level").getAsInt());
        // EveryLevelButton turned the flag on, and the typed 2 is stored as the decimal amount
        // 2.0.
        assertTrue(unlock.get("everyLevel").getAsBoolean());
        assertEquals("Tool_Pickaxe_Iron", unlock.get("target").getAsString());
        assertEquals(2.0, unlock.get("amount").getAsDouble());
        assertEquals("[{\"itemId\":\"Weapon_Axe_Iron\",\"level\":7}]", agility.getAsJsonArray("lockedItems").toString());
    }

    @Test
    void subEditorSaveIsRefusedUntilATypeIsPicked() {
        skillsList();
        // A new trigger with no type picked is refused with a warning and not added as row 2.
        List<String> out = run("Steve click #ContentContainer[0] #EditButton", "Steve click #AddTriggerButton", "Steve click #SaveButton");
        assertPrinted(out, "notification (Warning)");
        assertNotPrinted(out, "#TriggerListContainer[2]");
        // After the cancel, the requirement editor refuses in the same way with a named message.
        out = run("Steve click #CancelButton", "Steve click #AddRequirementButton", "Steve click #SaveButton");
        assertPrinted(out, "You must select a Requirement Type!");
        out = run("Steve click #CancelButton");
        // After this cancel, Agility still has no requirement row.
        assertNotPrinted(out, "#RequirementListContainer[0]");
        assertNoUiError(out);
    }

    @Test
    void itemPickerFiltersAndSavesTheSelectionIntoTheEditor() throws Exception {
        skillsList();
        // Opens Mining's first requirement and then the deny-list picker, whose title names the
        // field that the pick fills.
        List<String> out = run("Steve click #ContentContainer[2] #EditButton", "Steve click #RequirementListContainer[0] #EditRequirement",
                "Steve click #SearchDenyButton");
        assertPrinted(out, "#PageTitle.Text = Select Item for REQ_DENY");
        // The grid is indexed by row and then column, so Wood_Oak_Trunk sits in row 2, column 1
        // before filtering.
        assertPrinted(out, "#ItemList[2][1] #ItemName.Text = Wood_Oak_Trunk");
        // Typing alone filters the grid; no search button is clicked.
        out = run("Steve type #SearchInput pickaxe");
        assertPrinted(out, "#ItemList[0][1] #ItemName.Text = Tool_Pickaxe_Iron");
        assertNotPrinted(out, "Wood_Oak_Trunk");
        out = run("Steve click #ItemList[0][0] #CardButton", "Steve click #ItemList[0][1] #CardButton",
                "Steve click #ItemList[0][0] #CardButton");
        assertPrinted(out, "#SaveSelection.Text = SAVE (2)");
        // A selected card's name gets a prefix and the suffix "(Selected)".
        assertPrinted(out, "#ItemList[0][1] #ItemName.Text = §aTool_Pickaxe_Iron (Selected)");
        out = run("Steve click #SaveSelection");
        // Saving the selection writes the chosen id back into the deny field.
        assertPrinted(out, "#DenyListField.Value = Tool_Pickaxe_Iron");

        // The locked-item picker is searched with two words, and after two card clicks its count
        // shows 1.
        out.addAll(run("Steve click #SaveButton", "Steve click #AddLockedItemButton", "Steve click #SearchItemButton",
                "Steve type #SearchInput axe iron", "Steve click #ItemList[0][0] #CardButton", "Steve click #ItemList[0][1] #CardButton"));
        assertPrinted(out, "#PageTitle.Text = Select Item for LOCKED_ITEM");
        assertPrinted(out, "#SaveSelection.Text = SAVE (1)");
        // Three saves in turn: the selection, the locked-item editor and then the skill.
        out = run("Steve click #SaveSelection", "Steve click #SaveButton", "Steve click #SaveButton");
        assertPrinted(out, "#ItemIdField.Value = Weapon_Axe_Iron");
        assertPrinted(out, "[Steve] chat: Skill saved: Mining");
        assertNoUiError(out);
        JsonObject mining = skill(skillsFile(), "mining");
        assertEquals("[\"Tool_Pickaxe_Iron\"]", mining.getAsJsonArray("requirements").get(0).getAsJsonObject().getAsJsonArray("denyList").toString());
        // With no level typed, the new locked item is stored at level 1 and appended after
        // Mining's nine as index 9.
        assertEquals("{\"itemId\":\"Weapon_Axe_Iron\",\"level\":1}", mining.getAsJsonArray("lockedItems").get(9).toString());
    }

    @Test
    void playerEditorSetsXpAndACustomStat() throws Exception {
        // With both players online, row 0 of the player list is Alex, so the XP and stats below
        // belong to Alex.
        List<String> out = run("join Steve", "join Alex", "wait 1.5", "perm Steve dalnoria.admin", "Steve /skillsadmin",
                "Steve click #NavPlayers", "Steve click #PlayerList[0]");
        assertPrinted(out, "#SkillList[3] #SkillName.Text = Woodcutting");
        out = run("Steve type #SkillList[3] #XpInput 500", "Steve click #SkillList[3] #SaveButton");
        assertPrinted(out, "[Steve] chat: XP updated to 500");
        // 500 XP puts Woodcutting at level 3, and the row is redrawn for Steve.
        assertPrinted(out, "[Steve] ui: #SkillList[3] #LevelInfo.Text = Lvl 3 (500 XP)");
        assertPrinted(out, "[Alex] movement:");
        eventually(() -> playerFile("Alex").getAsJsonObject("experience").get("woodcutting").getAsLong() == 500);

        // The player name is matched regardless of case, and the title keeps the case as typed.
        out = run("Steve /skillsadmin alex", "Steve type #StatsList[5] #ValueInput 3.5", "Steve click #StatsList[5] #SetButton");
        assertPrinted(out, "#PageTitle.Text = Editing: alex");
        assertPrinted(out, "[Steve] ui: #StatsList[5] #ValueInfo.Text = Value: 3.500");
        assertNoUiError(out);
        // Row 5 is saved as the strength custom stat, and Alex's own /skills screen shows the new
        // value.
        eventually(() -> playerFile("Alex").getAsJsonObject("customStats").get("strength").getAsDouble() == 3.5);
        assertPrinted(run("Alex /skills"), "#OverviewStatsContainer[1][2] #StatValue.Text = 3.5");
    }

    @Test
    void playerEditorRejectsAnXpValueThatIsNotANumber() {
        run("join Steve", "perm Steve dalnoria.admin", "Steve /skillsadmin Steve");
        // XP must be a whole number, so 12.5 is refused and the level line is not redrawn.
        List<String> out = run("Steve type #SkillList[0] #XpInput 12.5", "Steve click #SkillList[0] #SaveButton");
        assertPrinted(out, "[Steve] chat: Invalid XP number: '12.5'");
        assertNotPrinted(out, "#LevelInfo.Text");
    }

    @Test
    void xpSetDialogSetsTheTypedXp() {
        run("join Steve", "join Alex");
        // No page opens this dialog, so it is opened here, on the world thread as a page would.
        PlayerRef steve = Universe.get().getPlayer(ConsoleServer.uuidOf("Steve"));
        Ref<EntityStore> ref = steve.getReference();
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        SkillManager skills = DalnoRia.getInstance().getSkillManager();
        // The dialog is shown to Steve but edits Alex's Mining XP.
        player.getWorld().execute(() -> player.getPageManager().openCustomPage(ref, ref.getStore(),
                new AdminXpSetPage(steve, skills, ConsoleServer.uuidOf("Alex"), "Alex", skills.getSkill("mining"))));
        // The page is opened by a queued world task, so a wait line runs before the typing.
        List<String> out = run("wait 0", "Steve type #XpValue 250", "Steve click #SetButton");
        assertPrinted(out, "[Steve] chat: XP updated.");
        // Checked in memory through the SkillManager, not in the saved file.
        assertEquals(250, skills.getPlayerData(ConsoleServer.uuidOf("Alex")).getExperience("mining"));
    }

    @Test
    void settingsToggleDefaultsAndDefaultStatsReachOnlinePlayers() {
        run("join Steve", "join Alex", "wait 1.5", "perm Steve dalnoria.admin", "Steve /skillsadmin");
        // Both defaults flip: notifications turn on and the skill bar turns off.
        List<String> out = run("Steve click #NavSettings", "Steve click #ToggleNotificationsButton", "Steve click #ToggleHudButton");
        assertPrinted(out, "#ToggleNotificationsButton.Text = Notifications: ON");
        assertPrinted(out, "#ToggleHudButton.Text = Skill Bar: OFF");
        eventually(() -> config().get("defaultXpNotifications").getAsBoolean() && !config().get("defaultHudVisible").getAsBoolean());

        // Sets the default strength (row 5) to 4 and the Health max (row 0) to 150, then waits
        // briefly.
        out = run("Steve click #EditDefaultsButton", "Steve type #StatsList[5] #ValueInput 4", "Steve click #StatsList[5] #SetButton",
                "Steve type #StatsList[0] #ValueInput 150", "Steve click #StatsList[0] #SetButton", "wait 0.5");
        assertPrinted(out, "#StatsList[5] #ValueInfo.Text = Current Default: 4.0");
        assertPrinted(out, "#StatsList[0] #ValueInfo.Text = Current Default: 150.0");
        out.addAll(run("Steve click #BackToSettings", "Alex stats", "Alex /skills"));
        // Alex, already online, gets the new default max of 150 with current Health still at 100.
        assertPrinted(out, "[Alex] stat Health: 100.0/150.0");
        assertPrinted(out, "[Alex] ui: #OverviewStatsContainer[1][2] #StatValue.Text = 4.0");
        assertNoUiError(out);
        eventually(() -> config().getAsJsonObject("defaultStats").get("strength").getAsDouble() == 4.0);
    }
}
