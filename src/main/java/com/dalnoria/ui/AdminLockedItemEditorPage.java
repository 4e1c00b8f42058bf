/*
 * Runs an admin sub-editor for one locked-item entry (an item id and a level) of a draft skill,
 * reached from and returning to AdminSkillEditorPage. The constructor picks the entry at itemIndex
 * in the draft's locked-item list, or defaults when the index is out of range. build shows those
 * values in two text fields, and handleDataEvent reads the submitted field values back. Save
 * writes the entry into the same draft list the caller holds, so the skill editor sees it when
 * reopened. SearchItem also writes the draft before handing the slot index to AdminItemSearchPage.
 */
package com.dalnoria.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.dalnoria.api.LockedItem;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.manager.SkillManager;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class AdminLockedItemEditorPage
        extends InteractiveCustomUIPage<AdminLockedItemEditorPage.LockedItemGuiData> {

    /**
     * Not used by this page itself; it is passed on to every page opened from here so navigation
     * keeps the same manager.
     */
    private final SkillManager skillManager;

    private final SkillDefinition originalSkill;
    private final SkillDefinition draftSkill;

    /**
     * Index into the draft's locked-item list; any value outside 0..size-1 means a new entry that
     * is appended on save.
     */
    private final int itemIndex;

    private final String itemId;
    /**
     * Kept as text because it seeds an editable field; it is parsed only when saving or searching.
     */
    private final String level;

    public AdminLockedItemEditorPage(@Nonnull PlayerRef playerRef,
            SkillManager skillManager,
            SkillDefinition originalSkill,
            SkillDefinition draftSkill,
            int itemIndex) {
        super(playerRef, CustomPageLifetime.CanDismiss, LockedItemGuiData.CODEC);

        this.skillManager = skillManager;
        this.originalSkill = originalSkill;
        this.draftSkill = draftSkill;
        this.itemIndex = itemIndex;

        LockedItem item;
        List<LockedItem> items = draftSkill.getLockedItems();

        // An out-of-range index, for example -1 on a list of 3, falls through to a placeholder
        // item with level 1 rather than failing.
        if (itemIndex >= 0 && itemIndex < items.size()) {
            item = items.get(itemIndex);
        } else {
            item = new LockedItem("new_item", 1);
        }

        this.itemId = item.getItemId();
        this.level = String.valueOf(item.getLevel());
    }

    /**
     * Prefills the fields with the given id and level instead of reading them from the draft list,
     * so a caller can reopen the editor with values that are not yet stored.
     */
    private AdminLockedItemEditorPage(@Nonnull PlayerRef playerRef,
            SkillManager skillManager,
            SkillDefinition originalSkill,
            SkillDefinition draftSkill,
            int itemIndex,
            String itemId,
            String level) {
        super(playerRef, CustomPageLifetime.CanDismiss, LockedItemGuiData.CODEC);
        this.skillManager = skillManager;
        this.originalSkill = originalSkill;
        this.draftSkill = draftSkill;
        this.itemIndex = itemIndex;
        this.itemId = itemId;
        this.level = level;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store) {

        // The shared admin shell must be appended first, since the editor layout is inserted into
        // its #ContentContainer.
        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_locked_item_editor.ui");
        builder.set("#PageTitle.Text", "Edit Locked Item");

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills",
                EventData.of("Button", "NavSkills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Button", "Close"), false);

        builder.set("#ItemIdField.Value", Objects.requireNonNull(itemId));
        builder.set("#LevelField.Value", Objects.requireNonNull(level));

        // Save and SearchItem carry the current field contents; Cancel, Close and NavSkills send
        // only the button name.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton", createFormData("Save"), false);

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton",
                EventData.of("Button", "Cancel"), false);

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SearchItemButton",
                createFormData("SearchItem"), false);
    }

    private EventData createFormData(String action) {
        // The "@ItemId" and "@Level" keys must match the keys in LockedItemGuiData.CODEC, or the
        // values arrive as null.
        return EventData.of("Button", Objects.requireNonNull(action))
                .append("@ItemId", "#ItemIdField.Value")
                .append("@Level", "#LevelField.Value");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull LockedItemGuiData data) {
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
        if ("Cancel".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
            return;
        }
        // Navigation is blocked while this sub-editor is open; a warning tells the player to Save
        // or Cancel instead.
        if ("NavSkills".equals(data.button) || "NavAddSkill".equals(data.button) || "NavBrowser".equals(data.button)
                || "NavMobBrowser".equals(data.button) || "NavPlayers".equals(data.button) ||
                "NavInfo".equals(data.button) || "NavSettings".equals(data.button)) {
            NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.raw("Sub-editor Active"),
                    Message.raw("Please Save or Cancel to return."), (String) null, NotificationStyle.Warning);
            return;
        }

        // If an event carries no field value, the value the page opened with is used instead.
        String itemStr = (data.itemId != null) ? data.itemId : itemId;
        String lvlStr = (data.level != null) ? data.level : level;

        if ("SearchItem".equals(data.button)) {
            int idx = itemIndex;
            int lvl = 1;
            // Any parse failure, such as an empty level field, keeps the default level of 1.
            try {
                lvl = Integer.parseInt(lvlStr);
            } catch (Exception e) {
            }

            // A new entry is appended now so the search page has a real slot to fill, for example
            // a list of 2 items becomes 3 and idx becomes 2.
            if (idx == -1) {
                draftSkill.addLockedItem(itemStr, lvl);
                idx = draftSkill.getLockedItems().size() - 1;
            } else if (idx >= 0 && idx < draftSkill.getLockedItems().size()) {
                draftSkill.getLockedItems().set(idx, new LockedItem(itemStr, lvl));
            }

            player.getPageManager().openCustomPage(ref, store,
                    new AdminItemSearchPage(playerRef, skillManager, "", originalSkill, draftSkill, idx, "LOCKED_ITEM"));
            return;
        }

        if ("Save".equals(data.button)) {
            int lvl = 1;
            try {
                lvl = Integer.parseInt(lvlStr);
            } catch (NumberFormatException e) {
                lvl = 1;
            }

            LockedItem newItem = new LockedItem(itemStr, lvl);
            List<LockedItem> items = draftSkill.getLockedItems();

            // Re-checks the index against the current list size, so an entry added by SearchItem
            // on an earlier visit is replaced rather than duplicated when reopened with its index.
            if (itemIndex >= 0 && itemIndex < items.size()) {
                items.set(itemIndex, newItem);
            } else {
                draftSkill.addLockedItem(newItem.getItemId(), newItem.getLevel());
            }

            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
        }
    }

    /**
     * Decoded form of an event payload; any key the event did not include leaves its field null.
     */
    public static class LockedItemGuiData {
        public String button;
        public String itemId;
        public String level;

        @Nonnull
        public static final BuilderCodec<LockedItemGuiData> CODEC = BuilderCodec
                .builder(LockedItemGuiData.class, LockedItemGuiData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("@ItemId", Codec.STRING), (d, v) -> d.itemId = v, d -> d.itemId)
                .addField(new KeyedCodec<>("@Level", Codec.STRING), (d, v) -> d.level = v, d -> d.level)
                .build();
    }
}
