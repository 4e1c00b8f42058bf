/*
 * Builds a skills screen for one player and reacts to its button clicks. Each page instance fixes
 * its view state (selected skill id and tab) at construction; build reads that state and draws one
 * of three views: a per-skill detail view, a leaderboard of total levels, or an overview grid of
 * skills and stats. Clicks arrive as SkillPageData decoded by CODEC, and handleDataEvent answers
 * them by opening a new SkillsPage with the changed state, or by closing the page. Child element
 * indexes in the UI selectors depend on append order, so every append must be followed by sets
 * that use the matching index.
 */
package com.dalnoria.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.LockedItem;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.unlock.SkillUnlock;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.SkillManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interactive page whose event payload type is SkillPageData; its state never changes after
 * construction, so any navigation replaces the page.
 */
public class SkillsPage extends InteractiveCustomUIPage<SkillsPage.SkillPageData> {

    /**
     * Data of the viewing player, used for levels, XP, progress and fallback stat values; it is
     * passed unchanged to every page opened from this one.
     */
    private final PlayerData playerData;
    private final SkillManager skillManager;
    /**
     * Null or empty selects the overview, the literal "leaderboard" selects the leaderboard, and
     * any other value is looked up as a skill id.
     */
    private final String selectedSkillId;
    /**
     * Tab of the detail view; "triggers", "unlocks" and "locked_items" each make one tab visible.
     */
    private final String selectedTab;

    public SkillsPage(@Nonnull PlayerRef playerRef, PlayerData playerData, SkillManager skillManager,
            @Nullable String selectedSkillId, @Nullable String selectedTab) {
        // CanDismiss lets the player dismiss the page; SkillPageData.CODEC turns incoming event
        // data into the object handleDataEvent receives.
        super(playerRef, CustomPageLifetime.CanDismiss, SkillPageData.CODEC);
        this.playerData = playerData;
        this.skillManager = skillManager;
        this.selectedSkillId = selectedSkillId;
        // A null tab falls back to "triggers", so callers may pass a tab straight from event data
        // that carried none.
        this.selectedTab = selectedTab != null ? selectedTab : "triggers";
    }

    /**
     * Convenience form that always starts on the triggers tab.
     */
    public SkillsPage(@Nonnull PlayerRef playerRef, PlayerData playerData, SkillManager skillManager,
            @Nullable String selectedSkillId) {
        this(playerRef, playerData, skillManager, selectedSkillId, "triggers");
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {

        // The base layout must be appended first, because every later selector points at elements
        // it defines.
        builder.append("DalnoRia/skills.ui");

        // Populate Static Menu (Overview)
        builder.append("#StaticMenu", "DalnoRia/skill_menu_button.ui");
        // Index 0 is valid only because this is the first child appended to #StaticMenu; the
        // leaderboard button below becomes index 1.
        builder.set("#StaticMenu[0].Text", "Player Overview");
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#StaticMenu[0]",
                EventData.of("Button", "SelectOverview"), false);

        // Populate Static Menu (Leaderboard)
        builder.append("#StaticMenu", "DalnoRia/skill_menu_button.ui");
        builder.set("#StaticMenu[1].Text", "Leaderboard");
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#StaticMenu[1]",
                EventData.of("Button", "SelectLeaderboard"), false);

        // Populate Skill Menu
        List<SkillDefinition> skills = new ArrayList<>(skillManager.getSkills());
        // Sorting by display name gives the side menu and the overview grid the same order, since
        // both iterate this one list.
        skills.sort(Comparator.comparing(SkillDefinition::getDisplayName));

        int i = 0;
        for (SkillDefinition skill : skills) {
            builder.append("#SkillMenu", "DalnoRia/skill_menu_button.ui");
            // The counter i tracks how many buttons were appended, so the selector addresses the
            // button just added; each button sends its skill id for handleDataEvent.
            String btnId = "#SkillMenu[" + i + "]";
            builder.set(btnId + ".Text", Objects.requireNonNull(skill.getDisplayName()));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, btnId,
                    EventData.of("Button", "SelectSkill").append("SkillId", skill.getId()), false);
            i++;
        }

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Button", "Close"), false);

        // The leaderboard check comes before the skill lookup, so "leaderboard" is handled as a
        // view name and never passed to getSkill.
        if (selectedSkillId != null && !selectedSkillId.isEmpty()) {
            // Detail View or Leaderboard View

            if ("leaderboard".equals(selectedSkillId)) {
                // LEADERBOARD VIEW
                builder.set("#OverviewView.Visible", false);
                builder.set("#DetailView.Visible", false);
                builder.set("#LeaderboardView.Visible", true);

                // Gather all players and their total levels
                List<UUID> playerIds = skillManager.getAllKnownPlayerIds();
                List<Map.Entry<String, Integer>> leaderboard = new ArrayList<>();

                // Players whose data the manager cannot return are skipped; the others are shown
                // by name, or by UUID string when no name is stored.
                for (UUID uuid : playerIds) {
                    PlayerData pd = skillManager.getPlayerData(uuid);
                    if (pd == null)
                        continue;

                    int total = pd.getTotalLevel(skillManager.getSkills());
                    leaderboard.add(new AbstractMap.SimpleEntry<>(
                            pd.getPlayerName() != null ? pd.getPlayerName() : uuid.toString(), total));
                }

                // Sort Descending (Highest Level First)
                leaderboard.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

                // Ranks start at 1 while child indexes start at 0, so rank 3 writes "#3" into
                // #LeaderboardContainer[2]; the loop stops after rank 10 even when more players
                // are sorted.
                int rank = 1;
                for (Map.Entry<String, Integer> entry : leaderboard) {
                    if (rank > 10)
                        break; // Show at most the top 10

                    builder.append("#LeaderboardContainer", "DalnoRia/leaderboard_entry.ui");

                    String entryId = "#LeaderboardContainer[" + (rank - 1) + "]";
                    builder.set(entryId + " #Rank.Text", "#" + rank);
                    builder.set(entryId + " #PlayerName.Text", entry.getKey());
                    builder.set(entryId + " #TotalLevel.Text", String.valueOf(entry.getValue()));

                    rank++;
                }

                // Rank still being 1 means no row was appended, so the placeholder lands at index
                // 0.
                if (rank == 1) {
                    // No players found
                    builder.append("#LeaderboardContainer", "DalnoRia/skill_unlock_entry.ui");
                    builder.set("#LeaderboardContainer[0] #UnlockText.Text", "No players found.");
                }

                // Returning here skips the detail and overview code, whose visibility was already
                // switched off above.
                return; // Done with leaderboard
            }

            builder.set("#OverviewView.Visible", false);
            builder.set("#DetailView.Visible", true);
            builder.set("#LeaderboardView.Visible", false);

            // An unknown id leaves the detail view visible but empty, with no tab events bound.
            SkillDefinition skill = skillManager.getSkill(selectedSkillId);
            if (skill != null) {
                builder.set("#SkillTitle.Text", Objects.requireNonNull(skill.getDisplayName()));
                String skillDesc = skill.getDescription();
                if (skillDesc != null && !skillDesc.isEmpty()) {
                    builder.set("#SkillDescription.Text", skillDesc);
                    builder.set("#SkillDescription.Visible", true);
                } else {
                    builder.set("#SkillDescription.Visible", false);
                }

                // XP is read by id while level and progress take the whole definition; progress is
                // treated as a fraction of the current level.
                int level = playerData.getLevel(skill);
                long xp = playerData.getExperience(skill.getId());
                float progress = playerData.getLevelProgress(skill);

                builder.set("#LevelValue.Text", Objects.requireNonNull(String.valueOf(level)));
                builder.set("#XpValue.Text", Objects.requireNonNull(String.valueOf(xp)));

                // Clamping keeps the bar between 0 and maxWidth pixels and the percentage text
                // between 0 and 100.
                if (progress < 0)
                    progress = 0;
                if (progress > 1)
                    progress = 1;

                // VISUAL UPDATE for Progress Bar
                int maxWidth = 500; // Full width of the progress bar in the UI
                // Progress 0.37 gives a 185 pixel fill and "37% to next level"; the int cast
                // truncates, so 0.999 shows 499 pixels and 99%.
                int barWidth = (int) (progress * maxWidth);

                Anchor anchor = new Anchor();
                anchor.setWidth(Value.of(barWidth));
                anchor.setHeight(Value.of(12)); // Keep height constant
                builder.setObject("#SkillProgressBarFill.Anchor", anchor);
                builder.set("#ProgressText.Text",
                        Objects.requireNonNull(((int) (progress * 100)) + "% to next level"));

                // Tab Navigation Events
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TabTriggers",
                        EventData.of("Button", "SelectTab").append("Tab", "triggers"), false);
                // Each tab button reopens the page with the same skill and the tab named in its
                // event data.
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TabUnlocks",
                        EventData.of("Button", "SelectTab").append("Tab", "unlocks"), false);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TabLockedItems",
                        EventData.of("Button", "SelectTab").append("Tab", "locked_items"), false);

                // Toggle Visibility of Tabs
                boolean showTriggers = "triggers".equals(selectedTab);
                boolean showUnlocks = "unlocks".equals(selectedTab);
                boolean showLocked = "locked_items".equals(selectedTab);

                // At most one of the three tabs is visible; a tab value matching none of the names
                // hides all of them.
                builder.set("#TriggersTab.Visible", showTriggers);
                builder.set("#UnlocksTab.Visible", showUnlocks);
                builder.set("#LockedItemsTab.Visible", showLocked);

                // Populate Triggers - Detailed List with Sources
                if (showTriggers) {
                    // The counter t runs across all triggers, so entries from later triggers
                    // continue after those of earlier ones in #TriggersContainer.
                    int t = 0;
                    for (SkillTrigger trigger : skill.getTriggers()) {
                        String triggerType = trigger.getType().name();

                        // One entry per specific target with its own XP value
                        if (!trigger.getXpValues().isEmpty()) {
                            // A trigger with per-target XP values produces one row per target
                            // instead of one summary row.
                            for (Map.Entry<String, Integer> entry : trigger.getXpValues().entrySet()) {
                                builder.append("#TriggersContainer", "DalnoRia/skill_trigger_detail_entry.ui");
                                String entryId = "#TriggersContainer[" + t + "]";

                                // Strip common material prefixes from the target name
                                String target = entry.getKey();
                                // The checks run in order and replace removes every occurrence, so
                                // "Ore_Rock_Granite" becomes "Rock_Granite" and then "Granite".
                                if (target.startsWith("Wood_"))
                                    target = target.replace("Wood_", "");
                                if (target.startsWith("Ore_"))
                                    target = target.replace("Ore_", "");
                                if (target.startsWith("Rock_"))
                                    target = target.replace("Rock_", "");

                                // The row reads as the trigger type name, the shortened target and
                                // its XP, for example a target worth 5 gives "… Granite: +5 XP".
                                String triggerDesc = triggerType + " " + target + ": +" + entry.getValue() + " XP";
                                builder.set(entryId + " #UnlockText.Text", triggerDesc);
                                t++;
                            }
                        } else {
                            // Generic or list-based trigger
                            builder.append("#TriggersContainer", "DalnoRia/skill_trigger_detail_entry.ui");
                            String entryId = "#TriggersContainer[" + t + "]";

                            StringBuilder triggerDescBuilder = new StringBuilder();
                            triggerDescBuilder.append(triggerType);

                            // Each part is added only when it has content (positive XP, non-empty
                            // lists, positive cooldown), with the extra parts on their own lines.
                            if (trigger.getXpReward() > 0) {
                                triggerDescBuilder.append(": +").append(trigger.getXpReward()).append(" XP");
                            }

                            if (!trigger.getAllowList().isEmpty()) {
                                triggerDescBuilder.append("\nAllow: ").append(String.join(", ", trigger.getAllowList()));
                            }
                            if (!trigger.getDenyList().isEmpty()) {
                                triggerDescBuilder.append("\nDeny: ").append(String.join(", ", trigger.getDenyList()));
                            }
                            if (trigger.getCooldown() > 0) {
                                triggerDescBuilder.append("\nCooldown: ").append(trigger.getCooldown()).append("s");
                            }

                            builder.set(entryId + " #UnlockText.Text", triggerDescBuilder.toString());
                            t++;
                        }
                    }
                    // No rows appended means the placeholder takes index 0.
                    if (t == 0) {
                        builder.append("#TriggersContainer", "DalnoRia/skill_trigger_detail_entry.ui");
                        builder.set("#TriggersContainer[0] #UnlockText.Text", "No specific triggers defined.");
                    }
                }

                // Populate Unlocks
                if (showUnlocks) {
                    int u = 0;
                    for (SkillUnlock unlock : skill.getUnlocks()) {
                        builder.append("#UnlocksContainer", "DalnoRia/skill_unlock_entry.ui");
                        String entryId = "#UnlocksContainer[" + u + "]";

                        String typeName = unlock.getType().name();
                        // Unlocks flagged for every level show "Every Level"; the others show
                        // their fixed level.
                        String levelText = unlock.isEveryLevel() ? "Every Level" : "Lvl " + unlock.getLevel();

                        // Format amount nicely (remove .0 if integer)
                        double amt = unlock.getAmount();
                        String amountStr;
                        // Whole amounts print without a fraction, so 2.0 gives "2" while 1.5 gives
                        // "1.5".
                        if (amt == (long) amt) {
                            amountStr = String.format("%d", (long) amt);
                        } else {
                            amountStr = String.format("%s", amt);
                        }

                        // Produces text such as "Lvl 10: TYPE target (x2)", where TYPE is the
                        // unlock type's enum name.
                        String desc = levelText + ": " + typeName + " " + unlock.getTarget() + " (x" + amountStr
                                + ")";

                        builder.set(entryId + " #UnlockText.Text", desc);
                        u++;
                    }
                    if (u == 0) {
                        builder.append("#UnlocksContainer", "DalnoRia/skill_unlock_entry.ui");
                        builder.set("#UnlocksContainer[0] #UnlockText.Text", "No unlocks defined.");
                    }
                }

                if (showLocked) {
                    int l = 0;
                    // One row per locked item, with its item id and the level it needs.
                    for (LockedItem item : skill.getLockedItems()) {
                        builder.append("#LockedItemsContainer", "DalnoRia/skill_locked_item_entry.ui");
                        String entryId = "#LockedItemsContainer[" + l + "]";
                        builder.set(entryId + " #ItemName.Text", item.getItemId());
                        builder.set(entryId + " #LevelText.Text", "Lvl " + item.getLevel());
                        l++;
                    }
                    if (l == 0) {
                        // Placeholder for empty list
                        builder.append("#LockedItemsContainer", "DalnoRia/skill_unlock_entry.ui");
                        builder.set("#LockedItemsContainer[0] #UnlockText.Text", "No locked equipment.");
                    }
                }
            }
        } else {
            // Overview List
            builder.set("#OverviewView.Visible", true);
            builder.set("#DetailView.Visible", false);
            builder.set("#LeaderboardView.Visible", false);

            int sk = 0;
            // Both the skills grid and the stats grid put three entries in each row.
            int itemsPerRow = 3;
            for (SkillDefinition skill : skills) {
                int level = playerData.getLevel(skill);
                float progress = playerData.getLevelProgress(skill);
                if (progress < 0)
                    progress = 0;
                if (progress > 1)
                    progress = 1;

                // ROW Management
                if (sk % itemsPerRow == 0) {
                    builder.append("#OverviewSkillsContainer", "DalnoRia/row_container.ui");
                }

                // Append to current row
                int rowIndex = sk / itemsPerRow;
                String rowId = "#OverviewSkillsContainer[" + rowIndex + "]";

                builder.append(rowId, "DalnoRia/skill_overview_entry.ui");

                // Index within row is sk % itemsPerRow
                String entryId = rowId + "[" + (sk % itemsPerRow) + "]";

                builder.set(entryId + " #SkillName.Text", skill.getDisplayName());
                builder.set(entryId + " #SkillLevel.Text", "Lvl " + level);

                // Calc width for fill bar (Max width 178)
                int barWidth = (int) (progress * 178);
                if (barWidth < 0)
                    barWidth = 0;
                if (barWidth > 178)
                    barWidth = 178;

                Anchor anchor = new Anchor();
                anchor.setWidth(Value.of(barWidth));
                anchor.setHeight(Value.of(8));
                builder.setObject(entryId + " #SkillFill.Anchor", anchor);

                sk++;
            }
            // With no skills no row was appended, so the placeholder is the container's first
            // child.
            if (sk == 0) {
                // No skills yet
                builder.append("#OverviewSkillsContainer", "DalnoRia/skill_unlock_entry.ui");
                builder.set("#OverviewSkillsContainer[0] #UnlockText.Text", "No skills available.");
            }

            // Stats List
            String[] displayStats = { "Health", "Stamina", "Mana", "Oxygen", "dalnoria:mining_speed", "strength", "defense",
                    "crit_chance", "crit_damage", "vampirism", "crafting_proficiency", "stamina_regen",
                    "dalnoria:movement_speed", "dalnoria:durability_modifier", "dalnoria:bonus_drop_chance" };

            String[] statNames = { "Health (MAX)", "Stamina (MAX)", "Mana (MAX)", "Oxygen (MAX)", "Block Break Speed",
                    "Strength", "Defense", "Crit Chance", "Crit Damage", "Vampirism", "Crafting Proficiency",
                    "Stamina Regen", "Movement Speed", "Durability Modifier", "Bonus Drop Chance" };

            // Without the player's stat component, entityStats stays null and every stat falls
            // back to persisted values.
            EntityStatMap entityStats = null;
            if (store != null && ref != null) {
                ComponentType<EntityStore, EntityStatMap> compType = EntityStatsModule.get()
                        .getEntityStatMapComponentType();
                entityStats = store.getComponent(ref, compType);
            }

            int s = 0;
            for (int k = 0; k < displayStats.length; k++) {
                String statKey = displayStats[k];
                double val = 0;
                boolean isPercentage = false;

                // 1. Try to get from live entity stats
                boolean foundInMap = false;

                if (entityStats != null) {
                    // A negative index is taken to mean the key is not registered as a stat type,
                    // so the persisted value is used.
                    int statIndex = EntityStatType.getAssetMap().getIndex(statKey);
                    if (statIndex >= 0) {
                        EntityStatValue statVal = entityStats.get(statIndex);
                        if (statVal != null) {
                            // Percentage times max gives the stat's current amount; the four vital
                            // stats then show their maximum instead.
                            val = statVal.asPercentage() * statVal.getMax();

                            // For vital stats, show the MAX value, not the current one
                            if (statKey.equals("Health") || statKey.equals("Stamina") || statKey.equals("Mana")
                                    || statKey.equals("Oxygen")) {
                                val = statVal.getMax();
                            }

                            System.out.println("[DalnoRia UI DEBUG] " + statKey + " -> Max: " + statVal.getMax()
                                    + ", Pct: " + statVal.asPercentage() + ", Display: " + val);

                            foundInMap = true;
                        }
                    }
                }

                // 2. Fall back to persisted data if not found in the live map
                if (!foundInMap) {
                    // Used when there is no live stat map, the key is unregistered or the map has
                    // no value at that index.
                    val = playerData.getCustomStat(statKey);
                }

                // Formatting
                if (statKey.contains("speed") || statKey.contains("Yield") || statKey.contains("Crit")
                        || statKey.contains("Vampirism")) {
                    isPercentage = true;
                }

                // Always show Vital Stats (Health, Stamina, Mana, Oxygen) and Mining Speed
                boolean alwaysShow = statKey.startsWith("Health") || statKey.startsWith("Stamina")
                        || statKey.startsWith("Mana") || statKey.startsWith("Oxygen")
                        || statKey.equals("mining_speed") || statKey.equals("dalnoria:mining_speed");

                // Allow showing if value > 0.001
                if (Math.abs(val) > 0.001 || alwaysShow) {
                    // Create/get row
                    if (s % itemsPerRow == 0) {
                        // Stats use their own counter s, so rows are appended only for shown stats
                        // and the grid has no gaps for hidden ones.
                        builder.append("#OverviewStatsContainer", "DalnoRia/row_container.ui");
                    }
                    int rowIndex = s / itemsPerRow;
                    String rowId = "#OverviewStatsContainer[" + rowIndex + "]";

                    builder.append(rowId, "DalnoRia/stat_overview_entry.ui");
                    String entryId = rowId + "[" + (s % itemsPerRow) + "]";

                    String valStr;
                    // A percentage below 10 is read as a multiplier, so 1.25 shows as "125.0%"
                    // while 12 shows "12.0"; other stats get one decimal, so 3.456 shows "3.5".
                    if (isPercentage && val < 10.0) { // Values below 10 are treated as multipliers
                        valStr = String.format("%.1f%%", val * 100.0);
                    } else {
                        valStr = String.format("%.1f", val);
                    }

                    // Custom Name Override
                    String displayName = statNames[k];
                    if (statKey.equals("mining_speed") || statKey.equals("dalnoria:mining_speed")) {
                        displayName = "Block Break Speed";
                    }

                    builder.set(entryId + " #StatName.Text", displayName);
                    builder.set(entryId + " #StatValue.Text", valStr);
                    s++;
                }
            }
            // No shown stats means the placeholder takes index 0 of the stats container.
            if (s == 0) {
                builder.append("#OverviewStatsContainer", "DalnoRia/skill_unlock_entry.ui");
                builder.set("#OverviewStatsContainer[0] #UnlockText.Text", "No stats unlocked yet.");
            }
        }
    }

    /**
     * The base handler runs first; without Player or PlayerRef components nothing can be opened
     * and the event is ignored.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull SkillPageData data) {
        super.handleDataEvent(ref, store, data);

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
            return;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        // Closing clears the page and returns, so no other button check runs.
        if ("Close".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Choosing a skill always starts on the triggers tab, whatever tab was open before.
        if ("SelectSkill".equals(data.button)) {
            // Open same page with selection
            player.getPageManager().openCustomPage(ref, store,
                    new SkillsPage(playerRef, playerData, skillManager, data.skillId, "triggers"));
        }

        // The tab change keeps this page's selected skill; a missing tab in the event becomes
        // "triggers" in the constructor.
        if ("SelectTab".equals(data.button)) {
            // Refresh page with same skill, new tab
            player.getPageManager().openCustomPage(ref, store,
                    new SkillsPage(playerRef, playerData, skillManager, selectedSkillId, data.tab));
        }

        // A null selection makes build draw the overview.
        if ("SelectOverview".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new SkillsPage(playerRef, playerData, skillManager, null));
        }

        // The literal "leaderboard" is the selection value build checks for the leaderboard view.
        if ("SelectLeaderboard".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new SkillsPage(playerRef, playerData, skillManager, "leaderboard"));
        }
    }

    /**
     * Event payload of a click; Button names the action, SkillId comes only with SelectSkill and
     * Tab only with SelectTab.
     */
    public static class SkillPageData {
        public String button;
        public String skillId;
        public String tab;

        /**
         * The keys Button, SkillId and Tab must match the keys used with EventData in build, or
         * the fields are not filled.
         */
        @Nonnull
        public static final BuilderCodec<SkillPageData> CODEC = BuilderCodec
                .<SkillPageData>builder(SkillPageData.class, SkillPageData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("SkillId", Codec.STRING), (d, v) -> d.skillId = v, d -> d.skillId)
                .addField(new KeyedCodec<>("Tab", Codec.STRING), (d, v) -> d.tab = v, d -> d.tab)
                .build();
    }
}
