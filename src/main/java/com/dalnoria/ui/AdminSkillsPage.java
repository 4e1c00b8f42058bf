/*
 * Lists every skill definition by display name in the admin layout, with Edit and Delete buttons
 * on each row that carry the skill's id. handleDataEvent sends sidebar clicks to new instances of
 * other admin pages and sends Edit to the skill editor. Delete works in two steps. The first click
 * stores a pending key and a timestamp on this page instance and warns the player. A second click
 * on the same skill within five seconds removes it, saves, and reopens the list. Only the "Skills"
 * tab renders rows.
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
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.manager.SkillManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

public class AdminSkillsPage extends InteractiveCustomUIPage<AdminSkillsPage.AdminGuiData> {

    /**
     * Source of the skill definitions and of removal and saving; it is passed on to every page
     * opened from here.
     */
    private final SkillManager skillManager;
    private final String currentTab;
    /**
     * Holds "SKILL:" plus the id of the last unconfirmed delete click, or null when none is
     * pending. It lives on this instance, so a confirmation only works while the same page object
     * receives both clicks.
     */
    private String pendingDeleteKey = null;
    /**
     * Time in milliseconds of the click that set pendingDeleteKey; it starts at 0.
     */
    private long pendingDeleteTime = 0;

    public AdminSkillsPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, String currentTab) {
        // Public entry point: every page created through it starts with no pending delete.
        this(playerRef, skillManager, currentTab, null, 0);
    }

    private AdminSkillsPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, String currentTab,
            String pendingDeleteKey, long time) {
        super(playerRef, CustomPageLifetime.CanDismiss, AdminGuiData.CODEC);
        this.skillManager = skillManager;
        // A null tab falls back to "Skills", so the list is shown by default.
        this.currentTab = currentTab != null ? currentTab : "Skills";
        this.pendingDeleteKey = pendingDeleteKey;
        this.pendingDeleteTime = time;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        builder.append("DalnoRia/admin.ui");

        // Wiring Sidebar
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills",
                EventData.of("Button", "TabSkills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill",
                EventData.of("Button", "TabAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers",
                EventData.of("Button", "TabPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo",
                EventData.of("Button", "TabInfo"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings",
                EventData.of("Button", "TabSettings"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser",
                EventData.of("Button", "ItemBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser",
                EventData.of("Button", "MobBrowser"), false);

        // Close Button
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Button", "Close"), false);

        // Content Logic: Manage Skills
        if ("Skills".equals(currentTab)) {
            builder.set("#PageTitle.Text", "Manage Skills");

            // Access SkillManager
            List<SkillDefinition> definitions = new ArrayList<>(skillManager.getSkills());
            // Sorting by display name uses natural String order, so a null display name throws
            // NullPointerException here before any row is added.
            definitions.sort(Comparator.comparing(SkillDefinition::getDisplayName));

            int index = 0;
            for (SkillDefinition def : definitions) {
                builder.append("#ContentContainer", "DalnoRia/admin_skill_entry.ui");
                // Rows are addressed by the order they were appended: the third skill (index 2) is
                // #ContentContainer[2]. For that reason index has to advance once for each append.
                String rowSelector = "#ContentContainer[" + index + "]";
                builder.set(rowSelector + " #SkillName.Text", java.util.Objects.requireNonNull(def.getDisplayName()));

                // The skill id travels with the event so the handler knows which row was clicked
                // without keeping any per-row state.
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #EditButton",
                        EventData.of("Button", "Edit").append("SkillId", def.getId()), false);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #DeleteButton",
                        EventData.of("Button", "Delete").append("SkillId", def.getId()), false);
                index++;
            }
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull AdminGuiData data) {
        // As on the other admin pages, the base handler runs first, and events without Player or
        // PlayerRef components are ignored.
        super.handleDataEvent(ref, store, data);
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
            return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        if ("Close".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        if ("TabAddSkill".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, this.skillManager, null));
            return;
        }
        if ("TabInfo".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminInfoPage(playerRef, this.skillManager));
            return;
        }
        if ("TabSettings".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, this.skillManager));
            return;
        }
        if ("ItemBrowser".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminItemSearchPage(playerRef, this.skillManager, ""));
            return;
        }
        if ("MobBrowser".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminMobSearchPage(playerRef, this.skillManager, ""));
            return;
        }
        if ("NavDebug".equals(data.button))
            return; // Disabled
        if ("TabPlayers".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, this.skillManager));
            return;
        }
        if ("TabSkills".equals(data.button)) {
            // Already on page, refresh
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillsPage(playerRef, this.skillManager, "Skills"));
            return;
        }

        if ("Edit".equals(data.button)) {
            // Edit opens the editor with the current stored definition; if the id is missing or
            // the skill no longer exists, nothing happens.
            String skillId = data.skillId;
            if (skillId != null) {
                SkillDefinition def = skillManager.getSkill(skillId);
                if (def != null) {
                    player.getPageManager().openCustomPage(ref, store,
                            new AdminSkillEditorPage(playerRef, this.skillManager, def));
                }
            }
            return;
        }

        if ("Delete".equals(data.button)) {
            if (data.skillId != null) {
                String key = "SKILL:" + data.skillId;
                // The second click must carry the same key and come less than 5000 ms after the
                // first. With a first click at t=1000, a click at t=4000 (3000 ms later) deletes.
                // A click at t=7000 (6000 ms later) resets the timer and asks again. A click on a
                // different skill replaces the pending key.
                if (key.equals(pendingDeleteKey) && (System.currentTimeMillis() - pendingDeleteTime < 5000)) {
                    // The skill is removed and everything is saved before the list is reopened, so
                    // the new page builds from the reduced set and starts with no pending delete.
                    skillManager.removeSkill(data.skillId);
                    skillManager.saveAll();
                    player.sendMessage(Message.raw("Skill deleted."));
                    player.getPageManager().openCustomPage(ref, store,
                            new AdminSkillsPage(playerRef, this.skillManager, "Skills"));
                } else {
                    // The page is not rebuilt in this branch, so the stored key and time stay on
                    // this instance for the confirming click.
                    pendingDeleteKey = key;
                    pendingDeleteTime = System.currentTimeMillis();
                    player.sendMessage(Message.raw("§cAre you sure? Click delete again to confirm removing this skill."));
                    com.hypixel.hytale.server.core.util.NotificationUtil.sendNotification(
                            playerRef.getPacketHandler(),
                            Message.raw("Confirmation Required"),
                            Message.raw("Click delete again to confirm."),
                            (String) null,
                            com.hypixel.hytale.protocol.packets.interface_.NotificationStyle.Warning);
                }
            }
            return;
        }
    }

    /**
     * Decoded event payload; skillId is filled only by the Edit and Delete row bindings and stays
     * null for sidebar and close clicks.
     */
    public static class AdminGuiData {
        public String button;
        public String skillId;

        @Nonnull
        public static final BuilderCodec<AdminGuiData> CODEC = BuilderCodec
                .builder(AdminGuiData.class, AdminGuiData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("SkillId", Codec.STRING), (d, v) -> d.skillId = v, d -> d.skillId)
                .build();
    }
}
