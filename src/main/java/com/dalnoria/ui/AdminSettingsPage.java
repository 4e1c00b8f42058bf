/*
 * Shows an admin settings screen inside the shared admin layout, where two default flags from the
 * SkillManager's config appear as ON/OFF button labels next to the sidebar navigation. Each click
 * comes back as a SettingsGuiData whose Button value picks the branch in handleDataEvent.
 * Navigation values open a new instance of the target page. The two toggle values flip a flag,
 * save the config and reopen this page so the labels are rebuilt from the new value. EditDefaults
 * opens the default stats editor, and any value not matched is ignored.
 */
package com.dalnoria.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class AdminSettingsPage extends InteractiveCustomUIPage<AdminSettingsPage.SettingsGuiData> {

    /**
     * Supplies the config and its save method, and is handed unchanged to every page opened from
     * here, so all admin pages keep working against the same manager.
     */
    private final com.dalnoria.manager.SkillManager skillManager;

    public AdminSettingsPage(@Nonnull PlayerRef playerRef, com.dalnoria.manager.SkillManager skillManager) {
        // CanDismiss lets the player close the page; the codec turns each incoming event payload
        // into SettingsGuiData before handleDataEvent sees it.
        super(playerRef, CustomPageLifetime.CanDismiss, SettingsGuiData.CODEC);
        this.skillManager = skillManager;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The base layout is appended first because the settings content is placed into
        // #ContentContainer, which must already exist when the second append targets it.
        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_settings.ui");
        builder.set("#PageTitle.Text", "Settings");

        // The Button strings sent by these bindings must match the literals tested in
        // handleDataEvent; #NavItemBrowser sends "NavBrowser", and that is the value the handler
        // checks.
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
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser",
                EventData.of("Button", "NavBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser",
                EventData.of("Button", "NavMobBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Button", "Close"), false);

        // Load Config
        com.dalnoria.data.DalnoRiaConfig config = this.skillManager.getConfig();

        // Setup Notifications Button
        String notifState = config.isDefaultXpNotifications() ? "ON" : "OFF";
        builder.set("#ToggleNotificationsButton.Text", "Notifications: " + notifState);

        // Setup HUD Toggle
        String hudState = config.isDefaultHudVisible() ? "ON" : "OFF";
        builder.set("#ToggleHudButton.Text", "Skill Bar: " + hudState);

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleNotificationsButton",
                EventData.of("Button", "ToggleNotifications"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleHudButton",
                EventData.of("Button", "ToggleHud"), false);

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#EditDefaultsButton",
                EventData.of("Button", "EditDefaults"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull SettingsGuiData data) {
        System.out.println("[DalnoRia DEBUG] AdminSettingsPage handleDataEvent: " + data.button);
        // The base handler runs before any dispatch, so it sees every event, including ones that
        // match no button here.
        super.handleDataEvent(ref, store, data);
        // Both the Player and PlayerRef components are needed to open pages, so if either is
        // missing the event is dropped with no feedback.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
            return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        if ("Close".equals(data.button)) {
            // Setting Page.None closes this page instead of replacing it with another admin page.
            player.getPageManager().setPage(ref, store, com.hypixel.hytale.protocol.packets.interface_.Page.None);
            return;
        }

        if ("NavSkills".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillsPage(playerRef, this.skillManager, "Skills"));
            return;
        }
        if ("NavAddSkill".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, this.skillManager, null));
            return;
        }
        if ("NavPlayers".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, this.skillManager));
            return;
        }
        if ("NavInfo".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminInfoPage(playerRef, this.skillManager));
            return;
        }
        if ("NavSettings".equals(data.button)) {
            // Opening a new instance of this same page rebuilds it from the current config.
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, this.skillManager));
            return;
        }
        if ("NavBrowser".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, this.skillManager, ""));
            return;
        }
        if ("NavMobBrowser".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminMobSearchPage(playerRef, this.skillManager, ""));
            return;
        }

        // The config is read only after every navigation branch has returned, so navigation never
        // touches it.
        com.dalnoria.data.DalnoRiaConfig config = this.skillManager.getConfig();

        if ("ToggleNotifications".equals(data.button)) {
            // The flag is flipped and saved before the message is built, so the message reads the
            // new value; e.g. ON becomes OFF and the message says "OFF".
            config.setDefaultXpNotifications(!config.isDefaultXpNotifications());
            this.skillManager.saveConfig();
            player.sendMessage(com.hypixel.hytale.server.core.Message.raw(
                    "Default Notifications set to: " + (config.isDefaultXpNotifications() ? "ON" : "OFF")));
            // Refresh
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSettingsPage(playerRef, this.skillManager));
            return;
        }

        if ("ToggleHud".equals(data.button)) {
            // Same flip, save, report and reopen sequence as the notifications toggle, applied to
            // the HUD flag.
            config.setDefaultHudVisible(!config.isDefaultHudVisible());
            this.skillManager.saveConfig();
            player.sendMessage(com.hypixel.hytale.server.core.Message
                    .raw("Default Skill Bar set to: " + (config.isDefaultHudVisible() ? "ON" : "OFF")));
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSettingsPage(playerRef, this.skillManager));
            return;
        }

        if ("EditDefaults".equals(data.button)) {
            System.out.println("[DalnoRia DEBUG] Opening Default Stats Editor...");
            player.sendMessage(com.hypixel.hytale.server.core.Message.raw("Opening Default Stats Editor..."));
            // Any exception from creating or opening the editor is caught and its stack trace
            // printed, so it does not escape this event handler.
            try {
                player.getPageManager().openCustomPage(ref, store,
                        new AdminDefaultStatsEditorPage(playerRef, this.skillManager));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Decoded event payload; button stays null if the payload has no Button key, and then no
     * branch matches because every comparison calls equals on the literal.
     */
    public static class SettingsGuiData {
        public String button;
        @Nonnull
        public static final BuilderCodec<SettingsGuiData> CODEC = BuilderCodec
                .builder(SettingsGuiData.class, SettingsGuiData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .build();
    }
}
