/*
 * Renders the admin Information page inside the shared admin shell and sends sidebar clicks on to
 * other admin pages. build() appends admin.ui, places admin_info.ui in its #ContentContainer, sets
 * the title and binds each sidebar button to a "Tab"-prefixed Button payload. handleDataEvent()
 * receives those payloads, decoded through InfoData.CODEC, and either closes the page or opens the
 * matching admin page, passing the same SkillManager along.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.manager.SkillManager;

import javax.annotation.Nonnull;

public class AdminInfoPage extends InteractiveCustomUIPage<AdminInfoPage.InfoData> {

    /**
     * This page never reads the manager itself; it only passes it into each page it opens.
     */
    private final SkillManager skillManager;

    public AdminInfoPage(@Nonnull PlayerRef playerRef, SkillManager skillManager) {
        super(playerRef, CustomPageLifetime.CanDismiss, InfoData.CODEC);
        this.skillManager = skillManager;
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The shell is appended before the info layout because the second call targets
        // #ContentContainer, which the shell provides.
        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_info.ui");

        builder.set("#PageTitle.Text", "Information");

        // Sidebar Setup
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills",
                EventData.of("Button", "TabSkills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill",
                EventData.of("Button", "TabAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers",
                EventData.of("Button", "TabPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo", EventData.of("Button", "TabInfo"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings",
                EventData.of("Button", "TabSettings"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser",
                EventData.of("Button", "TabItemBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser",
                EventData.of("Button", "TabMobBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Button", "Close"),
                false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull InfoData data) {
        // The superclass handler runs first, before this page does any routing of its own.
        super.handleDataEvent(ref, store, data);

        // Without the Player component there is no page manager to act on, and without PlayerRef
        // no page can be built, so the event is dropped.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
            return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        // Close exits early. All other keys go through one else-if chain, so a key that matches no
        // branch leaves the current page as it is.
        if ("Close".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Nav
        if ("TabSkills".equals(data.button))
            player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
        else if ("TabAddSkill".equals(data.button))
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, skillManager, null));
        else if ("TabPlayers".equals(data.button))
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, skillManager));
        else if ("TabSettings".equals(data.button))
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, skillManager));
        else if ("TabItemBrowser".equals(data.button))
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, ""));
        else if ("TabMobBrowser".equals(data.button))
            player.getPageManager().openCustomPage(ref, store, new AdminMobSearchPage(playerRef, skillManager, ""));
    }

    /**
     * Only the Button key is decoded, because every binding on this page sends nothing else.
     */
    public static class InfoData {
        public String button;

        /**
         * The key "Button" must match the EventData.of key used in build, or button stays null and
         * no branch matches.
         */
        @Nonnull
        public static final BuilderCodec<InfoData> CODEC = BuilderCodec.builder(InfoData.class, InfoData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .build();
    }
}
