/*
 * Shows a small dialog where an admin enters an XP value for one skill of a target player
 * identified by UUID. Submitting parses the number, writes it through SkillManager's player data
 * for that skill, calls saveAll and returns to AdminPlayerEditorPage. Cancel returns there without
 * changes.
 */
package com.dalnoria.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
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

import java.util.UUID;

import javax.annotation.Nonnull;

public class AdminXpSetPage extends InteractiveCustomUIPage<AdminXpSetPage.XpSetData> {

    private final SkillManager skillManager;
    /**
     * Identifies whose data is changed; targetName is only displayed and passed back to the player
     * editor.
     */
    private final UUID targetUuid;
    private final String targetName;
    private final SkillDefinition skill;

    public AdminXpSetPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, UUID targetUuid, String targetName, SkillDefinition skill) {
        super(playerRef, CustomPageLifetime.CanDismiss, XpSetData.CODEC);
        this.skillManager = skillManager;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.skill = skill;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        cmd.append("DalnoRia/admin_xp_set.ui");
        
        // Both labels come from constructor values, so the admin sees the skill and target fixed
        // when the page was created.
        cmd.set("#Title.Text", "Set XP for " + skill.getDisplayName());
        cmd.set("#SubTitle.Text", "Player: " + targetName);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton", EventData.of("Button", "Cancel"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SetButton", EventData.of("Button", "Set").append("@Value", "#XpValue.Value"), true);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull XpSetData data) {
        super.handleDataEvent(ref, store, data);

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;

        if ("Cancel".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminPlayerEditorPage(playerRef, skillManager, targetUuid, targetName));
            return;
        }

        if ("Set".equals(data.button)) {
            try {
                // Null or empty input does nothing and leaves the dialog open without a message.
                if (data.value != null && !data.value.isEmpty()) {
                    // Long.parseLong turns "1500" into 1500 and "-5" into -5, but "1.5" or a value
                    // beyond the long range throws and is reported below.
                    long xp = Long.parseLong(data.value);
                    skillManager.getPlayerData(targetUuid).setExperience(skill.getId(), xp);
                    // The new value is persisted through saveAll before the page switches back to
                    // the player editor.
                    skillManager.saveAll();
                    player.sendMessage(Message.raw("XP updated."));
                    player.getPageManager().openCustomPage(ref, store, new AdminPlayerEditorPage(playerRef, skillManager, targetUuid, targetName));
                }
            } catch (NumberFormatException e) {
                // On a bad number the dialog stays open so the admin can correct the value.
                player.sendMessage(Message.raw("Invalid number."));
            }
        }
    }

    /**
     * Only the button and value are decoded; the value arrives as text and is parsed in
     * handleDataEvent.
     */
    public static class XpSetData {
        public String button;
        public String value;

        /**
         * "@Value" must match the key that the Set button binding sends; the "@" prefix makes the
         * client send the field's text rather than the reference itself.
         */
        @Nonnull
        public static final BuilderCodec<XpSetData> CODEC = BuilderCodec.builder(XpSetData.class, XpSetData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("@Value", Codec.STRING), (d, v) -> d.value = v, d -> d.value)
                .build();
    }
}
