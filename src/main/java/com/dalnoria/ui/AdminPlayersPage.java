/*
 * Renders the admin "Manage Players" screen inside the shared admin frame and routes the clicks it
 * produces. build lists the player ids returned by the skill manager as clickable entries, skips
 * those that fail the search filter, and binds the navigation buttons. Client events arrive
 * decoded into PlayersData, and handleDataEvent dispatches on their Action or Button value. Most
 * branches open a new page instance: a fresh AdminPlayersPage for a search, another admin page for
 * a tab, or the player editor for an entry. The filter text is held in searchQuery, which build
 * reads and the UpdateQuery action writes.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.manager.SkillManager;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

public class AdminPlayersPage extends InteractiveCustomUIPage<AdminPlayersPage.PlayersData> {

    private final SkillManager skillManager;
    /**
     * Filter text, where an empty string means no filtering. build calls isEmpty and toLowerCase
     * on it, so it must not be null.
     */
    private String searchQuery = "";

    public AdminPlayersPage(@Nonnull PlayerRef playerRef, SkillManager skillManager) {
        // Opens the page with no filter.
        this(playerRef, skillManager, "");
    }

    public AdminPlayersPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, String searchQuery) {
        super(playerRef, CustomPageLifetime.CanDismiss, PlayersData.CODEC);
        this.skillManager = skillManager;
        this.searchQuery = searchQuery;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The admin frame is appended first, and the player list is then placed into its
        // #ContentContainer.
        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_players.ui");

        builder.set("#PageTitle.Text", "Manage Players");
        builder.set("#SearchInput.Value", searchQuery);

        // Sends Action=Search along with the live text of #SearchInput under the key @SearchQuery,
        // which the codec maps to searchQuery.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SearchButton",
                EventData.of("Action", "Search").append("@SearchQuery", "#SearchInput.Value"), false);

        List<UUID> players = skillManager.getAllKnownPlayerIds();
        // Counts only the entries actually appended, so filtered-out players leave no gaps. If
        // players A, B and C are listed and B is filtered out, C becomes #PlayerList[1].
        int index = 0;

        for (UUID uuid : players) {
            String displayName = null;

            // The online lookup result is not used for the name
            Universe.get().getPlayer(uuid);

            // Use cached name or UUID
            if (displayName == null) {
                // The name falls back to the UUID text when no name is cached.
                String cachedName = skillManager.getPlayerData(uuid).getPlayerName();
                displayName = (cachedName != null) ? cachedName : uuid.toString();
            }

            // Apply Filter (Search)
            if (!searchQuery.isEmpty()) {
                // The match ignores case and checks either the name or the UUID text. For example,
                // the query "ab" keeps both "Abel" and any UUID that contains "ab".
                String query = searchQuery.toLowerCase();
                if (!displayName.toLowerCase().contains(query) && !uuid.toString().toLowerCase().contains(query)) {
                    continue;
                }
            }

            String entrySelector = "#PlayerList[" + index + "]";
            builder.append("#PlayerList", "DalnoRia/admin_player_entry.ui");
            builder.set(entrySelector + " #Name.Text", Objects.requireNonNull(displayName));

            // Clicking the entry sends Button=EditPlayer with this player's UUID string as
            // PlayerId.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entrySelector,
                    EventData.of("Button", "EditPlayer").append("PlayerId", uuid.toString()), false
            );

            index++;
        }

        // Navigation Bindings
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills", EventData.of("Button", "TabSkills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill", EventData.of("Button", "TabAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers", EventData.of("Button", "TabPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo", EventData.of("Button", "TabInfo"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings", EventData.of("Button", "TabSettings"), false);
        // The two browser buttons are handled before the tab chain in handleDataEvent.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser", EventData.of("Button", "NavBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser", EventData.of("Button", "MobBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Button", "Close"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlayersData data) {
        super.handleDataEvent(ref, store, data);

        // Both the Player and PlayerRef components are required, and an event for an entity
        // missing either one is dropped.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;

        // Only stores the text and does not rebuild the page. The stored value takes effect the
        // next time build runs on this instance.
        if ("UpdateQuery".equals(data.action)) {
            if (data.searchQuery != null) this.searchQuery = data.searchQuery;
            return;
        }

        // When the event carries no query, the current filter is reused.
        if ("Search".equals(data.action)) {
            // A fresh page is built from the sent query, which becomes its filter.
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, skillManager, data.searchQuery != null ? data.searchQuery : searchQuery));
            return;
        }

        // Browser Buttons
        if ("NavBrowser".equals(data.button)) {
            // Both browser pages open with an empty search.
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, ""));
            return;
        }
        if ("MobBrowser".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminMobSearchPage(playerRef, skillManager, ""));
            return;
        }

        if ("Close".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Reopening the players tab resets the filter to empty. The tab branches do not return,
        // but the EditPlayer check below needs a different Button value, so at most one page opens
        // per event.
        if ("TabPlayers".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, skillManager, ""));
        }
        else if ("TabSkills".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
        }
        else if ("TabAddSkill".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, null));
        }
        else if ("TabInfo".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminInfoPage(playerRef, skillManager));
        }
        else if ("TabSettings".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, skillManager));
        }

        // UUID.fromString throws IllegalArgumentException on a malformed PlayerId. The exception
        // is swallowed, so this page simply stays open.
        if ("EditPlayer".equals(data.button) && data.playerId != null) {
            try {
                UUID targetUuid = UUID.fromString(data.playerId);
                player.getPageManager().openCustomPage(ref, store, new AdminPlayerEditorPage(playerRef, skillManager, targetUuid, null));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Decoded event payload. Each handler treats a null field as "not sent", which is why
     * searchQuery and playerId are null-checked before use.
     */
    public static class PlayersData {
        public String button;
        public String playerId;
        public String action;
        public String searchQuery;

        @Nonnull
        public static final BuilderCodec<PlayersData> CODEC = BuilderCodec.<PlayersData>builder(
                        PlayersData.class, PlayersData::new
                )
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("PlayerId", Codec.STRING), (d, v) -> d.playerId = v, d -> d.playerId)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>("@SearchQuery", Codec.STRING), (d, v) -> d.searchQuery = v, d -> d.searchQuery)
                .build();
    }
}
