/*
 * Shows the model ids from DalnoRia.MODELS as a six-column card grid filtered by a search box, and
 * links to the other admin tabs. build lays out the shell, binds navigation, and then calls
 * buildMobList, which clears and refills the grid from the current searchQuery. When the search
 * text changes, handleDataEvent stores the new query and reruns buildMobList into fresh builders.
 * It sends the result with sendUpdate rather than reopening the page. Each navigation action opens
 * a new page instance, so this page keeps no state between visits beyond its constructor's query.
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
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.DalnoRia;
import com.dalnoria.manager.SkillManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Admin tab listing the keys of DalnoRia.MODELS as a clickable grid, filtered by a search box.
 * Clicking a card only echoes its id to the player's chat.
 */
public class AdminMobSearchPage extends InteractiveCustomUIPage<AdminMobSearchPage.SearchData> {

    /**
     * Held only so it can be handed to the pages reached through the navigation tabs.
     */
    private final SkillManager skillManager;
    /**
     * Mutable: replaced whenever an UpdateSearch event brings a different query, and read by every
     * later grid rebuild.
     */
    private String searchQuery = "";

    public AdminMobSearchPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, String initialQuery) {
        super(playerRef, CustomPageLifetime.CanDismiss, SearchData.CODEC);
        this.skillManager = skillManager;
        this.searchQuery = initialQuery != null ? initialQuery : "";
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {

        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_mob_search.ui");
        builder.set("#PageTitle.Text", "Mob Browser");

        // Restores the query into the input so a reopened page shows the same filter as its grid.
        builder.set("#SearchInput.Value", Objects.requireNonNull(searchQuery));

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills",
                EventData.of("Action", "TabSkills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill",
                EventData.of("Action", "TabAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers",
                EventData.of("Action", "TabPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo",
                EventData.of("Action", "TabInfo"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings",
                EventData.of("Action", "TabSettings"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser",
                EventData.of("Action", "ItemBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser",
                EventData.of("Action", "MobBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Action", "Close"), false);

        // Fires as the text changes and sends the field's current value under "@Query", which
        // SearchData decodes into query.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
                EventData.of("Action", "UpdateSearch").append("@Query", "#SearchInput.Value"), false);

        buildMobList(builder, eventBuilder);
    }

    private void buildMobList(UICommandBuilder builder, UIEventBuilder eventBuilder) {
        // Clearing first is what makes this method safe to rerun on each search update without
        // stacking old cards under new ones.
        builder.clear("#MobList");

        Map<String, ModelAsset> allMobs = DalnoRia.MODELS;
        List<String> filtered = new ArrayList<>();

        // A null or empty model map leaves the list empty, so the grid is simply cleared.
        if (allMobs != null && !allMobs.isEmpty()) {
            if (searchQuery.isEmpty()) {
                filtered = new ArrayList<>(allMobs.keySet());
                Collections.sort(filtered);
                // Both branches cap the grid at 500 ids in sorted order; an empty query shows the
                // first 500 of all ids.
                if (filtered.size() > 500) {
                    filtered = filtered.subList(0, 500);
                }
            } else {
                // The lowercase copies make the filter a case-insensitive substring match, so
                // "wolf" matches "Wolf_Grey" and "GreyWolf".
                String term = searchQuery.toLowerCase(Locale.ENGLISH);
                filtered = allMobs.keySet().stream()
                        .filter(k -> k.toLowerCase(Locale.ENGLISH).contains(term))
                        .sorted()
                        .limit(500)
                        .collect(Collectors.toList());
            }
        }

        int cols = 6;
        int row = 0;
        int col = 0;

        for (String id : filtered) {
            // A new row container is appended before the first card of each row; cards are then
            // addressed by row and column index.
            if (col == 0) {
                builder.appendInline("#MobList", "Group { LayoutMode: Left; Anchor: (Height: 110); FlexWeight: 1; }");
            }

            // Row and card selectors follow the order of appends, for example the eighth id (index
            // 7) lands at row 1, col 1, giving "#MobList[1][1]".
            String rowId = "#MobList[" + row + "]";
            String cardId = rowId + "[" + col + "]";

            builder.append(rowId, "DalnoRia/admin_mob_grid_entry.ui");
            builder.set(cardId + " #MobName.Text", Objects.requireNonNull(id));

            // The id is stored in the binding itself, so the click event reports which card was
            // pressed without reading any field.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, cardId + " #CardButton",
                    EventData.of("Action", "CopyId").append("MobId", id), false);

            // Wraps to a new row after six cards.
            col++;
            if (col >= cols) {
                col = 0;
                row++;
            }
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull SearchData data) {
        super.handleDataEvent(ref, store, data);

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;

        if ("Close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        if ("TabSkills".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
            return;
        }
        if ("TabAddSkill".equals(data.action)) {
            // A null skill is passed here, which the "Add Skill" tab uses to open the skill editor
            // with no existing skill.
            player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, null));
            return;
        }
        if ("TabPlayers".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, skillManager));
            return;
        }
        if ("TabInfo".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminInfoPage(playerRef, skillManager));
            return;
        }
        if ("TabSettings".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, skillManager));
            return;
        }

        if ("ItemBrowser".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, ""));
            return;
        }
        if ("MobBrowser".equals(data.action)) {
            // Reopens this browser with an empty query, which resets the filter.
            player.getPageManager().openCustomPage(ref, store, new AdminMobSearchPage(playerRef, skillManager, ""));
            return;
        }

        if ("UpdateSearch".equals(data.action)) {
            // Skips the rebuild when the query is null or unchanged, which avoids resending an
            // identical grid.
            if (data.query != null && !data.query.equals(this.searchQuery)) {
                this.searchQuery = data.query;
                // Fresh builders hold only the grid commands and bindings, so the layout and
                // navigation set up in build are left in place.
                UICommandBuilder builder = new UICommandBuilder();
                UIEventBuilder eventBuilder = new UIEventBuilder();
                buildMobList(builder, eventBuilder);
                sendUpdate(builder, eventBuilder, false);
            }
            return;
        }

        // Only the id is sent to chat, so the player can read or copy it from there.
        if ("CopyId".equals(data.action) && data.mobId != null) {
            player.sendMessage(Message.raw("Mob ID: " + data.mobId));
        }
    }

    public static class SearchData {
        public String action;
        public String query;
        public String mobId;

        @Nonnull
        public static final BuilderCodec<SearchData> CODEC = BuilderCodec.builder(SearchData.class, SearchData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>("@Query", Codec.STRING), (d, v) -> d.query = v, d -> d.query)
                .addField(new KeyedCodec<>("MobId", Codec.STRING), (d, v) -> d.mobId = v, d -> d.mobId)
                .build();
    }
}
