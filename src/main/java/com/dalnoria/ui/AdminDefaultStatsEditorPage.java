/*
 * Renders an admin page that lists fifteen fixed stat names with their default values from the
 * skill manager's config, and writes edits back into that config. build() appends the shared admin
 * shell, places the stats layout inside it, binds the sidebar buttons and appends one entry row
 * per stat, each with a Set button whose payload carries the stat name, the row index and the
 * row's input value. handleDataEvent() receives those payloads, already decoded through
 * EditorData.CODEC: navigation keys open other admin pages, and a set request parses the number,
 * stores it in the shared default-stats map, starts saving and re-applying in the background, and
 * patches only the edited row. Row indices in payloads rely on rows being appended in list order.
 */
package com.dalnoria.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.data.DalnoRiaConfig;
import com.dalnoria.manager.SkillManager;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Typed on EditorData, so every client event reaches handleDataEvent already decoded into that
 * holder.
 */
public class AdminDefaultStatsEditorPage extends InteractiveCustomUIPage<AdminDefaultStatsEditorPage.EditorData> {

    /**
     * Shared manager; it supplies the config map read and written here and is handed unchanged to
     * every page opened from this one.
     */
    private final SkillManager skillManager;

    public AdminDefaultStatsEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager) {
        // The codec passed here is what turns client event payloads into EditorData, and
        // CanDismiss lets the player close the page.
        super(playerRef, CustomPageLifetime.CanDismiss, EditorData.CODEC);
        this.skillManager = skillManager;
        System.out.println("[DalnoRia DEBUG] AdminDefaultStatsEditorPage Constructor");
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        System.out.println("[DalnoRia DEBUG] AdminDefaultStatsEditorPage Build");

        // The shell goes in first, and the stats layout is then appended into the shell's
        // #ContentContainer, so these two calls keep this order.
        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_default_stats.ui");

        builder.set("#PageTitle.Text", "Default Stats Editor");

        // Sidebar Nav
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills",
                EventData.of("Button", "NavSkills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill",
                EventData.of("Button", "NavAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers",
                EventData.of("Button", "NavPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo",
                EventData.of("Button", "NavInfo"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings",
                EventData.of("Button", "NavSettings"), false);
        // The element id and the payload key differ here: #NavItemBrowser sends "NavBrowser", and
        // handleDataEvent matches that key.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser",
                EventData.of("Button", "NavBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser",
                EventData.of("Button", "NavMobBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Button", "Close"),
                false);
        // Back sends the player to the settings page, the same target as the NavSettings button.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BackToSettings",
                EventData.of("Button", "Back"), false);

        // Populate List
        String[] statsToShow = {
                "Health", "Stamina", "Mana", "Oxygen",
                "mining_speed", "strength", "defense", "crit_chance", "crit_damage",
                "vampirism", "crafting_proficiency", "stamina_regen",
                "dalnoria:movement_speed", "dalnoria:durability_modifier", "dalnoria:bonus_drop_chance"
        };

        // This is the live map that handleDataEvent writes into, so a rebuild shows any value set
        // earlier.
        DalnoRiaConfig config = skillManager.getConfig();
        Map<String, Double> defaultStats = config.getDefaultStats();

        // s counts the rows appended so far, so "#StatsList[" + s + "]" addresses the row just
        // appended; for "strength", the sixth name, that is #StatsList[5].
        int s = 0;
        for (String statName : statsToShow) {
            String entryId = "#StatsList[" + s + "]";
            builder.append("#StatsList", "DalnoRia/admin_player_stat_entry.ui");

            // Get Default Value
            Double defaultVal = defaultStats.get(statName);
            // A stat with no stored default shows "Unset" in the info text, but its input starts
            // at "0", so pressing Set without typing stores 0.0.
            String displayVal = defaultVal != null ? String.valueOf(defaultVal) : "Unset";
            String inputValue = defaultVal != null ? String.valueOf(defaultVal) : "0";

            // Name
            String displayName = statName;
            // Fixed labels cover mining_speed and the three prefixed stats; any other name only
            // has its first letter capitalised, so "crit_chance" becomes "Crit_chance" and
            // "Health" stays as it is.
            if (statName.equals("dalnoria:mining_speed") || statName.equals("mining_speed"))
                displayName = "Block Break Speed";
            else if (statName.equals("dalnoria:movement_speed"))
                displayName = "Movement Speed";
            else if (statName.equals("dalnoria:durability_modifier"))
                displayName = "Durability Modifier";
            else if (statName.equals("dalnoria:bonus_drop_chance"))
                displayName = "Bonus Drop Chance";
            else if (displayName.length() > 0)
                displayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1);

            builder.set(entryId + " #StatName.Text", displayName + " (Default)");
            builder.set(entryId + " #ValueInfo.Text", "Current Default: " + displayVal);
            // The input is filled with the Java text form of the double, so a stored 1.5 shows as
            // "1.5".
            builder.set(entryId + " #ValueInput.Value", Objects.requireNonNull(inputValue));

            // Set Button
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #SetButton",
                    EventData.of("Button", "SetDefaultStat")
                            .append("StatName", statName)
                            .append("ListIndex", String.valueOf(s))
                            .append("@StatValue", entryId + " #ValueInput.Value"),
                    false);

            // The Set binding above sends the same s as ListIndex, and its "@StatValue" entry
            // names this row's #ValueInput.Value; the codec reads that key into statValue, which
            // the handler parses as the typed number.
            s++;
        }
    }

    /**
     * Each branch returns after it acts, so at most one action runs per event, checked in this
     * order: close, navigation, back, then set.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull EditorData data) {
        super.handleDataEvent(ref, store, data);

        // Both components are needed: Player for the page manager and messages, and PlayerRef to
        // build the next page. If either is missing, the event is ignored.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
            return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        if ("Close".equals(data.button)) {
            // Setting Page.None closes the custom page instead of opening another one.
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Nav
        if ("NavSkills".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
            return;
        }
        if ("NavAddSkill".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, skillManager, null));
            return;
        }
        if ("NavPlayers".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, skillManager));
            return;
        }
        if ("NavInfo".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminInfoPage(playerRef, skillManager));
            return;
        }
        if ("NavSettings".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, skillManager));
            return;
        }
        if ("NavBrowser".equals(data.button)) {
            // An empty string opens the item browser with no search term; the mob browser below
            // does the same.
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, ""));
            return;
        }
        if ("NavMobBrowser".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminMobSearchPage(playerRef, skillManager, ""));
            return;
        }

        if ("Back".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, skillManager));
            return;
        }

        // A set event without a stat name or a value does nothing at all; it sends no message and
        // no update.
        if ("SetDefaultStat".equals(data.button) && data.statName != null && data.statValue != null) {
            try {
                // For example, "2.5" becomes 2.5. Text such as "abc" throws, which skips every
                // step below, leaves the config unchanged and reports the bad input instead.
                double newVal = Double.parseDouble(data.statValue);

                DalnoRiaConfig config = skillManager.getConfig();
                // put replaces an existing default or adds a new key. The map changes in memory
                // before any save has finished.
                config.getDefaultStats().put(data.statName, newVal);

                // Save and re-apply to all online players
                CompletableFuture.runAsync(() -> skillManager.saveConfig());
                // The save and the re-apply run as separate background tasks with no ordering
                // between them, and the "Updated stats" message is sent only after
                // applyDefaultStatsToAll returns.
                CompletableFuture.runAsync(() -> {
                    skillManager.applyDefaultStatsToAll();
                    player.sendMessage(Message.raw("Updated stats for all online players."));
                });

                // This message is sent right away on the handling thread, for example "Set Default
                // strength to 5.0", so it can arrive before the background confirmation.
                player.sendMessage(Message.raw("Set Default " + data.statName + " to " + newVal));

                // Update UI
                if (data.listIndex != null) {
                    // Only the edited row is patched, so the rest of the list keeps its inputs.
                    // Writing newVal back also normalises the text, so "5" becomes "5.0".
                    UICommandBuilder update = new UICommandBuilder();
                    // listIndex is used as it arrives; it matches a row only because build sent
                    // the same s that built that row's selector.
                    String entryId = "#StatsList[" + data.listIndex + "]";
                    update.set(entryId + " #ValueInfo.Text", "Current Default: " + newVal);
                    update.set(entryId + " #ValueInput.Value", Objects.requireNonNull(String.valueOf(newVal)));
                    // An empty event builder is passed, so this update adds no new bindings.
                    this.sendUpdate(update, new UIEventBuilder(), false);
                } else {
                    // Fallback full refresh
                    player.getPageManager().openCustomPage(ref, store,
                            new AdminDefaultStatsEditorPage(playerRef, skillManager));
                }

            } catch (NumberFormatException e) {
                // The raw text is echoed back so the player can see what failed to parse.
                player.sendMessage(Message.raw("Invalid number: '" + data.statValue + "'"));
            }
        }
    }

    /**
     * Holds one decoded event. Navigation payloads carry only Button, which is why the set branch
     * checks statName and statValue for null.
     */
    public static class EditorData {
        public String button;
        public String statName;
        public String statValue;
        public String listIndex;

        @Nonnull
        public static final BuilderCodec<EditorData> CODEC = BuilderCodec.builder(EditorData.class, EditorData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("StatName", Codec.STRING), (d, v) -> d.statName = v, d -> d.statName)
                .addField(new KeyedCodec<>("@StatValue", Codec.STRING), (d, v) -> d.statValue = v, d -> d.statValue)
                .addField(new KeyedCodec<>("ListIndex", Codec.STRING), (d, v) -> d.listIndex = v, d -> d.listIndex)
                .build();
    }
}
