/*
 * Lets an admin create or edit one unlock entry of a skill being edited, inside the shared admin
 * layout. Form state lives in final fields, so every interaction (opening the type list, picking a
 * type, toggling) opens a new instance of this page carrying the values read back from the client
 * plus the changed state. Only Save and SearchTarget write into the draft skill's unlock list.
 * Save and Cancel return to AdminSkillEditorPage with the same original and draft skills, and
 * SearchTarget hands off to AdminItemSearchPage with the unlock's index. An index of -1 marks a
 * new unlock.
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
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.unlock.SkillUnlock;
import com.dalnoria.api.unlock.UnlockType;
import com.dalnoria.api.unlock.UnlockValueType;
import com.dalnoria.manager.SkillManager;

import java.util.Objects;

import javax.annotation.Nonnull;

public class AdminUnlockEditorPage extends InteractiveCustomUIPage<AdminUnlockEditorPage.UnlockGuiData> {

    private final SkillManager skillManager;
    /**
     * Passed on unchanged to the skill editor and item search pages; this page never modifies it.
     */
    private final SkillDefinition originalSkill;
    /**
     * Working copy whose unlock list Save and SearchTarget modify in place; the other actions only
     * pass it on.
     */
    private final SkillDefinition draftSkill;
    /**
     * Position of the edited entry in draftSkill's unlocks, or -1 for a new one; an in-range index
     * is replaced on Save, and anything else appends.
     */
    private final int unlockIndex;
    
    /**
     * Form values are kept as raw strings so text the admin typed survives page rebuilds even when
     * it is not a valid number; parsing happens only on Save and SearchTarget.
     */
    private final String unlockType;
    private final String unlockLevel;
    private final boolean everyLevel;
    private final UnlockValueType valueType;
    private final String target;
    private final String amount;
    private final boolean isSelectionMode; // True to show popup list instead of editor

    public AdminUnlockEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, SkillDefinition originalSkill, SkillDefinition draftSkill, int unlockIndex) {
        // Fresh entry point: all carried values are null, so the constructor loads everything from
        // the existing unlock or a default SkillUnlock, and the form view is shown.
        this(playerRef, skillManager, originalSkill, draftSkill, unlockIndex, null, null, false, null, null, null, false);
    }

    // Overload for preserving the edited state between page rebuilds
    private AdminUnlockEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, SkillDefinition originalSkill, SkillDefinition draftSkill, int unlockIndex, String type, String level, boolean everyLevel, UnlockValueType vt, String targetStr, String amountStr, boolean selectionMode) {
        super(playerRef, CustomPageLifetime.CanDismiss, UnlockGuiData.CODEC);
        this.skillManager = skillManager;
        this.originalSkill = originalSkill;
        this.draftSkill = draftSkill;
        this.unlockIndex = unlockIndex;
        this.isSelectionMode = selectionMode;

        SkillUnlock u;
        // An in-range index supplies the stored unlock as the source of defaults; any other index,
        // including -1, uses a new SkillUnlock.
        if (unlockIndex >= 0 && unlockIndex < draftSkill.getUnlocks().size()) {
            u = draftSkill.getUnlocks().get(unlockIndex);
        } else {
            u = new SkillUnlock();
        }

        // A carried type wins; otherwise a new unlock (index -1) gets placeholder text that build
        // and Save detect by its "Click here" substring, and an existing one shows its enum name,
        // which Save parses back with UnlockType.valueOf.
        this.unlockType = (type != null) ? type : (unlockIndex == -1 ? "Click here to select a unlock type" : u.getType().name());
        this.unlockLevel = level != null ? level : String.valueOf(u.getLevel());
        // A non-null level signals that state is carried from a rebuild, so everyLevel and the
        // value type then come from the arguments, with a null vt becoming FLAT; on first open
        // both come from the unlock.
        this.everyLevel = (level != null) ? everyLevel : u.isEveryLevel();
        this.valueType = (level != null) ? (vt != null ? vt : UnlockValueType.FLAT) : u.getValueType();
        this.target = targetStr != null ? targetStr : u.getTarget();
        this.amount = amountStr != null ? amountStr : String.valueOf(u.getAmount());
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // The admin frame is loaded first and the editor markup is inserted into its
        // #ContentContainer, so the selectors set below must exist in one of these two files.
        cmd.append("DalnoRia/admin.ui");
        cmd.append("#ContentContainer", "DalnoRia/admin_unlock_editor.ui");
        cmd.set("#PageTitle.Text", "Edit Unlock");

        // Navigation Bindings
        events.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills", EventData.of("Button", "NavSkills"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings", EventData.of("Button", "NavSettings"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Button", "Close"), false);

        cmd.set("#TypeButton.Text", unlockType);
        cmd.set("#LevelField.Value", Objects.requireNonNull(unlockLevel));
        cmd.set("#EveryLevelButton.Text", everyLevel ? "Every Level From: ON" : "Every Level From: OFF");
        cmd.set("#TargetField.Value", Objects.requireNonNull(target));
        cmd.set("#AmountField.Value", Objects.requireNonNull(amount));
        
        // Any value type other than the two percent kinds, including null, is labelled as flat.
        String vtText = "Type: Integer/Flat";
        if (valueType == UnlockValueType.PERCENT_BASE) vtText = "Type: % of Base";
        else if (valueType == UnlockValueType.PERCENT_TOTAL) vtText = "Type: % of Total";
        cmd.set("#PercentageButton.Text", vtText);
        
        // Layout logic
        if (unlockType.contains("Click here")) {
            cmd.set("#UnlockContent.Visible", false);
        } else {
            cmd.set("#UnlockContent.Visible", true);
            
            // Only show Target for ITEM type
            if (!"ITEM".equals(unlockType)) {
                cmd.set("#TargetContainer.Visible", false);
            } else {
                cmd.set("#TargetContainer.Visible", true);
            }

            // Hide Percentage button for ITEM, MAGNET and MECHANIC types
            if ("ITEM".equals(unlockType) || "MAGNET".equals(unlockType) || "MECHANIC".equals(unlockType)) {
                cmd.set("#PercentageButton.Visible", false);
            } else {
                cmd.set("#PercentageButton.Visible", true);
            }
        }

        if (isSelectionMode) {
            cmd.set("#FormView.Visible", false);
            cmd.set("#SelectionView.Visible", true);
            
            // Counts only appended buttons, so skipped types leave no gap and a selector like
            // #SelectionContainer[1] names the second button actually appended.
            int index = 0;
            for (UnlockType type : UnlockType.values()) {
                if (type == UnlockType.STAT || type == UnlockType.MECHANIC) continue; // STAT and MECHANIC are not selectable
                String tName = type.name();
                cmd.append("#SelectionContainer", "DalnoRia/simple_text_button.ui");
                String sel = "#SelectionContainer[" + index + "]";
                cmd.set(sel + " #Button.Text", tName);
                
                // Each type button also sends the form fields, so typed values are kept when the
                // chosen type rebuilds the page.
                events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #Button", createFormData("SelectType").append("SelectedType", tName), false);
                index++;
            }
            events.addEventBinding(CustomUIEventBindingType.Activating, "#CancelSelectionButton", createFormData("CancelSelection"), false);
        } else {
            cmd.set("#FormView.Visible", true);
            cmd.set("#SelectionView.Visible", false);

            events.addEventBinding(CustomUIEventBindingType.Activating, "#TypeButton", createFormData("OpenSelection"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#SearchTargetButton", createFormData("SearchTarget"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#EveryLevelButton", createFormData("ToggleEveryLevel"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#PercentageButton", createFormData("TogglePercentage"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton", createFormData("Save"), false);
            // Cancel carries no field values because it discards the form and returns to the skill
            // editor.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton", EventData.of("Button", "Cancel"), false);
        }
    }

    /**
     * Every form action reads back the current text of the level, target and amount fields under
     * the @ keys that UnlockGuiData decodes, which is how unsaved typing survives each rebuild.
     */
    private EventData createFormData(String action) {
        return EventData.of("Button", Objects.requireNonNull(action))
            .append("@Level", "#LevelField.Value")
            .append("@Target", "#TargetField.Value")
            .append("@Amount", "#AmountField.Value");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull UnlockGuiData data) {
        super.handleDataEvent(ref, store, data);

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;

        // Close drops the page entirely and leaves the draft as it is.
        if ("Close".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        if ("Cancel".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
            return;
        }

        // Block navigating to other tabs while modifying a skill
        if ("NavSkills".equals(data.button) || "NavAddSkill".equals(data.button) || "NavPlayers".equals(data.button) || "NavInfo".equals(data.button) ||
            "NavBrowser".equals(data.button) || "MobBrowser".equals(data.button) ||
            "NavSettings".equals(data.button) || "NavDebug".equals(data.button)) {
            // Navigation out of the sub-editor is refused with a warning, so the admin must leave
            // through Save or Cancel; the check also covers button names this page does not bind.
            NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.raw("Sub-editor Active"), Message.raw("Please Save or Cancel to return."), (String) null, NotificationStyle.Warning);
            return;
        }

        // Merges incoming field text with the stored state. None of the bindings built here send
        // @Type, so the type comes from the stored value unless SelectType supplies one. pLvl is
        // never null because unlockLevel is always set, so a rebuilt page takes everyLevel and vt
        // from these arguments.
        String pUType = data.unlockType == null ? unlockType : data.unlockType;
        String pLvl = data.level == null ? unlockLevel : data.level;
        String pTgt = data.target == null ? target : data.target;
        String pAmt = data.amount == null ? amount : data.amount;
        boolean pEvLvl = everyLevel;
        UnlockValueType pVT = valueType;

        if ("OpenSelection".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, unlockIndex, pUType, pLvl, pEvLvl, pVT, pTgt, pAmt, true));
            return;
        }

        if ("CancelSelection".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, unlockIndex, pUType, pLvl, pEvLvl, pVT, pTgt, pAmt, false));
            return;
        }

        // A SelectType event without a name falls through every branch below and does nothing.
        if ("SelectType".equals(data.button) && data.selectedType != null) {
            player.getPageManager().openCustomPage(ref, store, new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, unlockIndex, data.selectedType, pLvl, pEvLvl, pVT, pTgt, pAmt, false));
            return;
        }

        if ("SearchTarget".equals(data.button)) {
            int idx = unlockIndex;
            // The current form is written into the draft before leaving, because the search page
            // receives only the draft and an index; bad level or amount text falls back as on
            // Save, but an unknown type leaves the SkillUnlock's own default type.
            SkillUnlock u = new SkillUnlock();
            try { u.setType(UnlockType.valueOf(pUType)); } catch (Exception e) {}
            try { u.setLevel(Integer.parseInt(pLvl)); } catch (Exception e) { u.setLevel(1); }
            u.setEveryLevel(pEvLvl);
            u.setValueType(pVT);
            u.setTarget(pTgt);
            try {
                u.setAmount(Double.parseDouble(pAmt));
            } catch (Exception e) {
                u.setAmount(1.0);
            }
            // A new unlock is appended and its new last index is passed on, so the search result
            // can target it; an out-of-range index other than -1 stores nothing and is passed
            // unchanged.
            if (idx == -1) {
                draftSkill.addUnlock(u);
                idx = draftSkill.getUnlocks().size() - 1;
            } else if (idx >= 0 && idx < draftSkill.getUnlocks().size()) {
                draftSkill.getUnlocks().set(idx, u);
            }
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, "", originalSkill, draftSkill, idx, "UNLOCK_TARGET"));
            return;
        }

        if ("ToggleEveryLevel".equals(data.button)) {
            pEvLvl = !pEvLvl;
            player.getPageManager().openCustomPage(ref, store, new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, unlockIndex, pUType, pLvl, pEvLvl, pVT, pTgt, pAmt, false));
            return;
        }

        if ("TogglePercentage".equals(data.button)) {
            // Cycles FLAT to PERCENT_BASE to PERCENT_TOTAL and back to FLAT; any other value,
            // including null, resets to FLAT.
            if (pVT == UnlockValueType.FLAT) pVT = UnlockValueType.PERCENT_BASE;
            else if (pVT == UnlockValueType.PERCENT_BASE) pVT = UnlockValueType.PERCENT_TOTAL;
            else pVT = UnlockValueType.FLAT;
            
            player.getPageManager().openCustomPage(ref, store, new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, unlockIndex, pUType, pLvl, pEvLvl, pVT, pTgt, pAmt, false));
            return;
        }

        if ("Save".equals(data.button)) {
            // The placeholder can only remain for a new unlock whose type was never chosen.
            if (pUType.contains("Click here")) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.raw("Validation Error"), Message.raw("You must select an Unlock Type!"), (String) null, NotificationStyle.Warning);
                return;
            }
            
            SkillUnlock u = new SkillUnlock();
            // Parse failures fall back instead of blocking the save: an unknown type becomes ITEM,
            // a level like "abc" becomes 1, and an amount like "x" becomes 1.0, while "5" and
            // "2.5" parse to 5 and 2.5.
            try { u.setType(UnlockType.valueOf(pUType)); } catch (IllegalArgumentException e) { u.setType(UnlockType.ITEM); }
            
            try { u.setLevel(Integer.parseInt(pLvl)); } catch (NumberFormatException e) { u.setLevel(1); }
            u.setEveryLevel(pEvLvl);
            u.setValueType(pVT);
            u.setTarget(pTgt);
            
            try { u.setAmount(Double.parseDouble(pAmt)); } catch (NumberFormatException e) { u.setAmount(1.0); }

            // An in-range index replaces the entry in place; -1 or any stale index appends, so a
            // new unlock goes to the end of the list.
            if (unlockIndex >= 0 && unlockIndex < draftSkill.getUnlocks().size()) {
                draftSkill.getUnlocks().set(unlockIndex, u);
            } else {
                draftSkill.addUnlock(u);
            }
            
            // Returns with the same original and the modified draft; this page persists nothing
            // itself.
            player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
        }
    }

    /**
     * Decoded event payload; handleDataEvent treats a null field as "keep the stored value".
     */
    public static class UnlockGuiData {
        public String button;
        public String unlockType;
        public String level;
        public String target;
        public String amount;
        public String selectedType;

        /**
         * Keys must match what the bindings send: "Button" and "SelectedType" come from EventData
         * values, and the @-prefixed keys come from createFormData.
         */
        @Nonnull
        public static final BuilderCodec<UnlockGuiData> CODEC = BuilderCodec.builder(UnlockGuiData.class, UnlockGuiData::new)
            .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
            .addField(new KeyedCodec<>("@Type", Codec.STRING), (d, v) -> d.unlockType = v, d -> d.unlockType)
            .addField(new KeyedCodec<>("@Level", Codec.STRING), (d, v) -> d.level = v, d -> d.level)
            .addField(new KeyedCodec<>("@Target", Codec.STRING), (d, v) -> d.target = v, d -> d.target)
            .addField(new KeyedCodec<>("@Amount", Codec.STRING), (d, v) -> d.amount = v, d -> d.amount)
            .addField(new KeyedCodec<>("SelectedType", Codec.STRING), (d, v) -> d.selectedType = v, d -> d.selectedType)
            .build();
    }
}
