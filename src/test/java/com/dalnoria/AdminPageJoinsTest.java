/*
 * Drives the admin pages with console lines passed to run, then checks the printed UI updates,
 * chat lines, notifications and saved JSON files. Each test first calls admin, which joins two
 * players, grants Steve the admin permission, waits and opens the admin hub. Later run calls
 * continue from whatever page the earlier lines left open. Assertions match printed lines such as
 * "#Selector.Text = value", so they depend on the exact text and row indices that the pages set.
 */
package com.dalnoria;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin pages' joins: player search, item and mob browsers, sidebar, notification toggle, stat rows, triggers. */
class AdminPageJoinsTest extends ServerTestBase {

    /** Steve (admin) and Alex are online, and Steve has the admin hub open. */
    private List<String> admin() {
        // The permission line runs before the command because without dalnoria.admin the command
        // is refused, as AdminPagesTest shows.
        return run("join Steve", "join Alex", "perm Steve dalnoria.admin", "wait 2", "Steve /skillsadmin");
    }

    /**
     * Looks only at the batch of output it is given, so it covers just the lines run for that
     * batch.
     */
    private static void assertNoUiError(List<String> out) {
        assertNotPrinted(out, "ui error");
    }

    @Test
    void playerSearchListsOnlyMatchingNamesOrUuids() {
        admin();
        run("Steve click #NavPlayers");
        // Matching ignores case: "ALE" finds Alex, and the absence of a second row shows that
        // Steve is filtered out, while the search box keeps the typed text.
        List<String> out = run("Steve type #SearchInput ALE", "Steve click #SearchButton");
        assertPrinted(out, "#PlayerList[0] #Name.Text = Alex");
        assertNotPrinted(out, "#PlayerList[1]");
        assertPrinted(out, "#SearchInput.Value = ALE");

        // A search can also match part of a UUID: the first eight characters of Steve's UUID
        // string select only Steve.
        String uuidPart = ConsoleServer.uuidOf("Steve").toString().substring(0, 8);
        out = run("Steve type #SearchInput " + uuidPart, "Steve click #SearchButton");
        assertPrinted(out, "#PlayerList[0] #Name.Text = Steve");
        assertNotPrinted(out, "#PlayerList[1]");

        // An empty search brings back the full list, and with two players online Steve lands in
        // the second row.
        out = run("Steve type #SearchInput ", "Steve click #SearchButton");
        assertPrinted(out, "#PlayerList[1] #Name.Text = Steve");
        assertNoUiError(out);
    }

    @Test
    void sidebarOpensItemAndMobBrowsersThatFilterAndCopyIds() {
        admin();
        List<String> out = run("Steve click #NavPlayers", "Steve click #NavItemBrowser");
        assertPrinted(out, "#PageTitle.Text = Item Browser");
        // Before any search, the first card in the first grid row is Bench_Crafting.
        assertPrinted(out, "#ItemList[0][0] #ItemName.Text = Bench_Crafting");
        // The click goes to slot [0][0] after the "oak" filter, so the id copied to chat is the
        // filtered first item and not Bench_Crafting.
        out = run("Steve type #SearchInput oak", "Steve click #ItemList[0][0] #CardButton");
        assertPrinted(out, "#ItemList[0][0] #ItemName.Text = Wood_Oak_Trunk");
        assertNotPrinted(out, "Bench_Crafting");
        assertPrinted(out, "[Steve] chat: Item ID: Wood_Oak_Trunk");

        // The mob browser is opened from Manage Skills, so it is reached from a different sidebar
        // page than the item browser was.
        out = run("Steve click #NavSkills", "Steve click #NavMobBrowser");
        assertPrinted(out, "#PageTitle.Text = Mob Browser");
        assertPrinted(out, "#MobList[0][0] #MobName.Text = Sheep");
        out = run("Steve type #SearchInput ske", "Steve click #MobList[0][0] #CardButton");
        assertPrinted(out, "#MobList[0][0] #MobName.Text = Skeleton");
        assertNotPrinted(out, "Sheep");
        assertPrinted(out, "[Steve] chat: Mob ID: Skeleton");
        assertNoUiError(out);
    }

    @Test
    void everySidebarButtonOnEveryAdminPageOpensItsPage() {
        admin();
        String[][] pages = { // the page's title, then the lines that open it
                {"Information", "Steve /skillsadmin"},
                {"Manage Skills", "Steve /skillsadmin", "Steve click #NavSkills"},
                {"Create New Skill", "Steve /skillsadmin", "Steve click #NavAddSkill"},
                {"Edit Skill: Woodcutting", "Steve /skillsadmin", "Steve click #NavSkills", "Steve click #ContentContainer[3] #EditButton"},
                {"Manage Players", "Steve /skillsadmin", "Steve click #NavPlayers"},
                {"Editing: Alex", "Steve /skillsadmin Alex"},
                {"Settings", "Steve /skillsadmin", "Steve click #NavSettings"},
                {"Default Stats Editor", "Steve /skillsadmin", "Steve click #NavSettings", "Steve click #EditDefaultsButton"},
                {"Item Browser", "Steve /skillsadmin", "Steve click #NavPlayers", "Steve click #NavItemBrowser"},
                {"Mob Browser", "Steve /skillsadmin", "Steve click #NavPlayers", "Steve click #NavMobBrowser"}};
        // Each pair is a sidebar button and the title of the page it must open.
        String[][] navs = {{"#NavSkills", "Manage Skills"}, {"#NavAddSkill", "Create New Skill"}, {"#NavPlayers", "Manage Players"},
                {"#NavInfo", "Information"}, {"#NavSettings", "Settings"}, {"#NavItemBrowser", "Item Browser"}, {"#NavMobBrowser", "Mob Browser"}};
        for (String[] page : pages) {
            for (String[] nav : navs) {
                // The source page is reopened from scratch before every button, with copyOfRange
                // dropping the title, so each click starts from the listed page and not from
                // wherever the previous click went.
                assertPrinted(run(Arrays.copyOfRange(page, 1, page.length)), "#PageTitle.Text = " + page[0]);
                List<String> out = run("Steve click " + nav[0]);
                // The Information page stays open when its own button is clicked.
                if (!(page[0] + nav[1]).equals("InformationInformation")) assertPrinted(out, "#PageTitle.Text = " + nav[1]);
                // The UI-error check still runs in the one case where the title check is skipped.
                assertNoUiError(out);
            }
        }
    }

    @Test
    void skillEditorWithUnsavedChangesKeepsItsSidebarButtonsBlocked() {
        admin();
        // Opens Woodcutting's editor (row 3) and clicks remove twice on the first locked item, as
        // AdminPagesTest does to remove one, which leaves the editor with unsaved changes.
        run("Steve click #NavSkills", "Steve click #ContentContainer[3] #EditButton",
                "Steve click #LockedItemListContainer[0] #RemoveLockedItem",
                "Steve click #LockedItemListContainer[0] #RemoveLockedItem");
        for (String nav : new String[] {"#NavSettings", "#NavItemBrowser", "#NavMobBrowser"}) {
            List<String> out = run("Steve click " + nav);
            assertPrinted(out, "notification (Warning): Unsaved Changes");
            // The admin page not reopening shows that the navigation was refused, not only warned
            // about.
            assertNotPrinted(out, "page DalnoRia/admin.ui opened");
            assertNoUiError(out);
        }
    }

    @Test
    void playerEditorTogglesTheTargetsNotificationsAndSavesThem() throws Exception {
        admin();
        List<String> out = run("Steve /skillsadmin Alex", "Steve click #ToggleNotificationsButton");
        assertPrinted(out, "[Steve] chat: XP Notifications set to: ON");
        assertNoUiError(out);
        // The save is not awaited by run, so the test pauses with sleep(300) before reading Alex's
        // file.
        sleep(300);
        assertTrue(playerFile("Alex").get("showXpNotifications").getAsBoolean());
    }

    @Test
    void statsSetInTheEditorSurviveRejoinAndDefaultStatsEdits() {
        admin();
        List<String> out = run("Steve /skillsadmin Alex",
                "Steve type #StatsList[0] #ValueInput 150", "Steve click #StatsList[0] #SetButton",
                "Steve type #StatsList[5] #ValueInput 7", "Steve click #StatsList[5] #SetButton", "Alex stats");
        assertPrinted(out, "#StatsList[0] #ValueInput.Value = 150");
        // Row 0 is Health: with Alex online, setting 150 raises the max, and Alex prints
        // 150.0/150.0.
        assertPrinted(out, "[Alex] stat Health: 150.0/150.0");

        run("leave Alex", "join Alex", "wait 2");
        // After rejoining, Alex's Health starts at 100 but the 150 max is kept, so the per-player
        // value outlives the session.
        assertPrinted(run("Alex stats"), "[Alex] stat Health: 100.0/150.0");
        // A default-stats edit recalculates every online player.
        run("Steve click #NavSettings", "Steve click #EditDefaultsButton",
                "Steve type #StatsList[0] #ValueInput 120", "Steve click #StatsList[0] #SetButton", "wait 1");
        // Alex keeps the 150 max after the default becomes 120, so the per-player value wins over
        // the default.
        assertPrinted(run("Alex stats"), "[Alex] stat Health: 100.0/150.0");

        out = run("Steve /skillsadmin Alex");
        assertPrinted(out, "#StatsList[0] #ValueInput.Value = 150");
        // Row 5 is a custom stat shown with three decimals, and reopening the editor shows that
        // both values were kept.
        assertPrinted(out, "#StatsList[5] #ValueInfo.Text = Value: 7.000");
        assertNoUiError(out);
    }

    @Test
    void nativeStatSetForAnOfflineTargetAppliesOnJoin() {
        admin();
        run("leave Alex");
        List<String> out = run("Steve /skillsadmin Alex",
                "Steve type #StatsList[0] #ValueInput 150", "Steve click #StatsList[0] #SetButton");
        // With Alex offline the value is stored as an override, and the row then reports it as the
        // target max.
        assertPrinted(out, "[Steve] chat: Saved offline override for Health: 150.0");
        assertPrinted(out, "#StatsList[0] #ValueInfo.Text = Target Max: 150");
        assertNoUiError(out);
        run("join Alex", "wait 2");
        // On join the override applies: max 150 with current Health 100.
        assertPrinted(run("Alex stats"), "[Alex] stat Health: 100.0/150.0");
    }

    @Test
    void savingAnUnchangedTriggerKeepsItsPerBlockXp() throws Exception {
        admin();
        List<String> out = run("Steve click #NavSkills", "Steve click #ContentContainer[3] #EditButton",
                "Steve click #TriggerListContainer[0] #EditTrigger", "Steve click #SaveButton", "Steve click #SaveButton");
        assertPrinted(out, "[Steve] chat: Skill saved: Woodcutting");
        assertNoUiError(out);
        JsonObject xp = skill(skillsFile(), "woodcutting").getAsJsonArray("triggers").get(0).getAsJsonObject()
                .getAsJsonObject("xpValues");
        // Per-block XP, keyed by lower-case block id, must come back unchanged: 25 for oak trunks
        // and 80 for ironwood.
        assertEquals(25, xp.get("wood_oak_trunk").getAsInt());
        assertEquals(80, xp.get("wood_ironwood_trunk").getAsInt());
    }

    @Test
    void newTriggerKeepsEntriesTypedBeforeSearch() throws Exception {
        admin();
        // Adds a trigger, picks the second entry in the type list (BLOCK_BREAK, as asserted below)
        // and types one id before opening the search.
        run("Steve click #NavSkills", "Steve click #ContentContainer[3] #EditButton", "Steve click #AddTriggerButton",
                "Steve click #TriggerTypeButton", "Steve click #SelectionContainer[1] #Button",
                "Steve type #AllowListField Rock_Stone");
        List<String> out = run("Steve click #SearchAllowButton");
        // The picker opens with the typed id already counted as selected.
        assertPrinted(out, "#SaveSelection.Text = SAVE (1)");
        assertPrinted(out, "Rock_Stone (Selected)");
        out = run("Steve click #ItemList[0][3] #CardButton", "Steve click #SaveSelection");
        // The picked Ore_Iron is appended after the typed Rock_Stone, so ids typed earlier keep
        // their place.
        assertPrinted(out, "#AllowListField.Value = Rock_Stone, Ore_Iron");
        out = run("Steve click #SaveButton", "Steve click #SaveButton");
        assertNoUiError(out);
        JsonObject trigger = skill(skillsFile(), "woodcutting").getAsJsonArray("triggers").get(1).getAsJsonObject();
        assertEquals("BLOCK_BREAK", trigger.get("type").getAsString());
        // The allow list is stored as a JSON array in the same order as the field.
        assertEquals("[\"Rock_Stone\",\"Ore_Iron\"]", trigger.getAsJsonArray("allowList").toString());
    }
}
