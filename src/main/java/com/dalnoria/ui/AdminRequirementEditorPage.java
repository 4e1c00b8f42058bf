/*
 * Edits a single requirement of a draft skill for the admin skill editor. The page shows either a
 * form (a type button plus comma-separated allow and deny lists) or, in selection mode, one button
 * per RequirementType. Every state change opens a new page instance that carries the current form
 * text in the serialized strings, so typed text survives the rebuild. Save parses the lists into a
 * new SkillRequirement and either replaces the draft's entry at requirementIndex or appends it. It
 * then returns to AdminSkillEditorPage with the same original and draft objects, which Cancel also
 * does without writing anything. The allow and deny search buttons first copy the form into the
 * draft via saveTempState, then open the item search page pointed at that requirement. The other
 * admin tabs are blocked with a warning while this editor is open.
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
import com.dalnoria.api.RequirementType;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillRequirement;
import com.dalnoria.manager.SkillManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class AdminRequirementEditorPage extends InteractiveCustomUIPage<AdminRequirementEditorPage.RequirementGuiData> {

    private final SkillManager skillManager;
    private final SkillDefinition originalSkill;
    /**
     * Mutated in place by Save and saveTempState, and the same object is handed back to
     * AdminSkillEditorPage. originalSkill is only passed along and is never changed here.
     */
    private final SkillDefinition draftSkill;
    /**
     * -1 means a new requirement that is not yet in the draft. An in-range value edits that entry.
     */
    private final int requirementIndex;

    /**
     * Holds either a RequirementType name or the placeholder prompt. Code throughout this class
     * detects the placeholder with contains("Click here").
     */
    private final String requirementType;
    /**
     * allowList and denyList hold comma-separated text exactly as shown in the form fields.
     */
    private final String allowList;
    private final String denyList;
    private final boolean isSelectionMode;

    public AdminRequirementEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
                                      SkillDefinition originalSkill, SkillDefinition draftSkill, int reqIndex) {
        // A fresh editor takes every value from the requirement itself.
        this(playerRef, skillManager, originalSkill, draftSkill, reqIndex, null, null, null, false);
    }

    public AdminRequirementEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
                                      SkillDefinition originalSkill, SkillDefinition draftSkill, int reqIndex, String serializedType, String serializedAllow, String serializedDeny) {
        // Non-null serialized strings override the values loaded from the requirement, and null
        // ones fall back to them.
        this(playerRef, skillManager, originalSkill, draftSkill, reqIndex, serializedType, serializedAllow, serializedDeny, false);
    }

    private AdminRequirementEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
                                       SkillDefinition originalSkill, SkillDefinition draftSkill, int reqIndex,
                                       String serializedType, String serializedAllow, String serializedDeny, boolean isSelectionMode) {
        super(playerRef, CustomPageLifetime.CanDismiss, RequirementGuiData.CODEC);
        this.skillManager = skillManager;
        this.originalSkill = originalSkill;
        this.draftSkill = draftSkill;
        this.requirementIndex = reqIndex;
        this.isSelectionMode = isSelectionMode;

        // An index that is out of range, including -1, uses a blank NONE requirement for the
        // defaults. draftSkill must be non-null here.
        SkillRequirement req = null;
        if (reqIndex >= 0 && reqIndex < draftSkill.getRequirements().size()) {
            req = draftSkill.getRequirements().get(reqIndex);
        } else {
            req = new SkillRequirement(RequirementType.NONE);
        }

        // If reqIndex is -1 and no type was passed, the placeholder is shown. A valid index 2
        // shows that requirement's type name. Index 5 on a list of 3 shows "NONE".
        this.requirementType = serializedType != null ? serializedType : (reqIndex == -1 ? "Click here to select a requirement type" : req.getType().name());
        this.allowList = serializedAllow != null ? serializedAllow : String.join(", ", req.getAllowList());
        this.denyList = serializedDeny != null ? serializedDeny : String.join(", ", req.getDenyList());
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_requirement_editor.ui");
        builder.set("#PageTitle.Text", "Edit Requirement");

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills", EventData.of("Button", "NavSkills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill", EventData.of("Button", "NavAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers", EventData.of("Button", "NavPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo", EventData.of("Button", "NavInfo"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings", EventData.of("Button", "NavSettings"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Button", "Close"), false);

        builder.set("#RequirementTypeButton.Text", requirementType);
        builder.set("#AllowListField.Value", Objects.requireNonNull(allowList));
        builder.set("#DenyListField.Value", Objects.requireNonNull(denyList));

        // The placeholder hides all requirement content, while type NONE hides only the two list
        // containers.
        if (requirementType.contains("Click here")) {
            builder.set("#RequirementContent.Visible", false);
        } else {
            builder.set("#RequirementContent.Visible", true);
            if ("NONE".equals(requirementType)) {
                builder.set("#AllowListContainer.Visible", false);
                builder.set("#DenyListContainer.Visible", false);
            } else {
                builder.set("#AllowListContainer.Visible", true);
                builder.set("#DenyListContainer.Visible", true);
            }
        }

        if (isSelectionMode) {
            builder.set("#FormView.Visible", false);
            builder.set("#SelectionView.Visible", true);

            // Appends one button per enum constant. values() returns the constants in ordinal
            // order, so type.ordinal() equals the position of the button just appended in
            // #SelectionContainer.
            for (RequirementType type : RequirementType.values()) {
                String typeName = type.name();
                builder.append("#SelectionContainer", "DalnoRia/simple_text_button.ui");
                int idx = type.ordinal();
                builder.set("#SelectionContainer[" + idx + "] #Button.Text", typeName);
                // The selection event also carries the field texts, although the form fields are
                // hidden in this mode; handleDataEvent falls back to this page's stored texts when
                // they are not sent.
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SelectionContainer[" + idx + "] #Button",
                        createFormData("SelectType").append("SelectedType", typeName), false);
            }
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CancelSelectionButton", createFormData("CancelSelection"), false);

        } else {
            builder.set("#FormView.Visible", true);
            builder.set("#SelectionView.Visible", false);

            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RequirementTypeButton", createFormData("OpenSelection"), false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton", createFormData("Save"), false);
            // Cancel discards the form, so it carries no field values.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton", EventData.of("Button", "Cancel"), false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SearchAllowButton", createFormData("SearchAllow"), false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SearchDenyButton", createFormData("SearchDeny"), false);
        }
    }

    private EventData createFormData(String action) {
        // Attaches the current field values under @AllowList and @DenyList. None of the bindings
        // in build send @RequirementType, so handlers fall back to the requirementType field.
        return EventData.of("Button", Objects.requireNonNull(action)).append("@AllowList", "#AllowListField.Value").append("@DenyList", "#DenyListField.Value");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull RequirementGuiData data) {
        super.handleDataEvent(ref, store, data);
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;

        if ("Close".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Returns without writing the form. Changes already written to the draft by saveTempState
        // during an earlier search remain in it.
        if ("Cancel".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
            return;
        }

        // Block Navigation
        if ("NavSkills".equals(data.button) || "NavAddSkill".equals(data.button) ||
                "NavPlayers".equals(data.button) || "NavInfo".equals(data.button) ||
                "NavBrowser".equals(data.button) || "NavMobBrowser".equals(data.button) ||
                "NavSettings".equals(data.button) || "NavDebug".equals(data.button)) {

            // None of the other admin pages can be opened from here, and the editor stays on
            // screen.
            NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.raw("Sub-editor Active"), Message.raw("Please Save or Cancel to return."), (String) null, NotificationStyle.Warning);
            return;
        }

        // Each value prefers what the event sent and falls back to this page's copy when the field
        // is null.
        String currentType = data.requirementType == null ? requirementType : data.requirementType;
        String currentAllow = data.allowList == null ? allowList : data.allowList;
        String currentDeny = data.denyList == null ? denyList : data.denyList;

        if ("OpenSelection".equals(data.button)) {
            // Reopens the page in selection mode, carrying the current text so it is restored
            // afterward.
            player.getPageManager().openCustomPage(ref, store, new AdminRequirementEditorPage(playerRef, skillManager, originalSkill, draftSkill, requirementIndex, currentType, currentAllow, currentDeny, true));
            return;
        }

        if ("CancelSelection".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminRequirementEditorPage(playerRef, skillManager, originalSkill, draftSkill, requirementIndex, currentType, currentAllow, currentDeny, false));
            return;
        }

        // A null selectedType matches no branch below, so the event is then ignored.
        if ("SelectType".equals(data.button) && data.selectedType != null) {
            player.getPageManager().openCustomPage(ref, store, new AdminRequirementEditorPage(playerRef, skillManager, originalSkill, draftSkill, requirementIndex, data.selectedType, currentAllow, currentDeny, false));
            return;
        }

        // Searchers
        if ("SearchAllow".equals(data.button)) {
            // The form is written into the draft before leaving. With index -1, saveTempState
            // appends a new requirement, so size()-1 points at it. For example, with 3 existing
            // requirements the new entry gets index 3.
            saveTempState(currentType, currentAllow, currentDeny);
            int indexToOpen = (requirementIndex == -1) ? draftSkill.getRequirements().size() - 1 : requirementIndex;
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, "", originalSkill, draftSkill, indexToOpen, "REQ_ALLOW"));
            return;
        }

        if ("SearchDeny".equals(data.button)) {
            saveTempState(currentType, currentAllow, currentDeny);
            int indexToOpen = (requirementIndex == -1) ? draftSkill.getRequirements().size() - 1 : requirementIndex;
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, "", originalSkill, draftSkill, indexToOpen, "REQ_DENY"));
            return;
        }

        if ("Save".equals(data.button)) {
            // Save is refused until a real type has been chosen.
            if (currentType.contains("Click here")) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.raw("Validation Error"), Message.raw("You must select a Requirement Type!"), (String) null, NotificationStyle.Warning);
                return;
            }

            RequirementType type;
            try {
                // An unknown type name is saved as NONE rather than rejected.
                type = RequirementType.valueOf(currentType);
            } catch (IllegalArgumentException e) {
                type = RequirementType.NONE;
            }

            SkillRequirement newReq = new SkillRequirement(type);
            // Splits on commas, trims each part and drops blanks, so "a, ,b" becomes [a, b] and an
            // empty field becomes an empty list.
            List<String> allows = Arrays.stream(currentAllow.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            List<String> denies = Arrays.stream(currentDeny.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            newReq.getAllowList().addAll(allows);
            newReq.getDenyList().addAll(denies);

            // An in-range index replaces that entry, and any other index appends.
            if (requirementIndex >= 0 && requirementIndex < draftSkill.getRequirements().size()) {
                draftSkill.getRequirements().set(requirementIndex, newReq);
            } else {
                draftSkill.getRequirements().add(newReq);
            }

            player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
        }
    }

    /**
     * Writes the form into the draft so it outlives this page. Each call with index -1 appends
     * another NONE requirement. Any other out-of-range index returns without changes. The
     * placeholder or an unknown name leaves the existing type as it is, and both lists are fully
     * replaced with the parsed entries.
     */
    private void saveTempState(String type, String allow, String deny) {
        List<SkillRequirement> reqs = draftSkill.getRequirements();
        SkillRequirement req;
        if (requirementIndex == -1) {
            req = new SkillRequirement(RequirementType.NONE);
            draftSkill.addRequirement(req);
        } else {
            if (requirementIndex < 0 || requirementIndex >= reqs.size()) return;
            req = reqs.get(requirementIndex);
        }

        try {
            if (type != null && !type.contains("Click here")) req.setType(RequirementType.valueOf(type));
        } catch (IllegalArgumentException ignored) {}

        req.getAllowList().clear();
        req.getAllowList().addAll(parseList(allow));
        req.getDenyList().clear();
        req.getDenyList().addAll(parseList(deny));
    }

    private List<String> parseList(String str) {
        // A null or blank input returns an empty list.
        if (str == null || str.trim().isEmpty()) return new ArrayList<>();
        return Arrays.stream(str.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Keys prefixed with "@" carry values read from UI fields, while Button and SelectedType are
     * literal values set in the bindings.
     */
    public static class RequirementGuiData {
        public String button;
        public String requirementType;
        public String allowList;
        public String denyList;
        public String selectedType;

        @Nonnull
        public static final BuilderCodec<RequirementGuiData> CODEC = BuilderCodec.<RequirementGuiData>builder(RequirementGuiData.class, RequirementGuiData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("@RequirementType", Codec.STRING), (d, v) -> d.requirementType = v, d -> d.requirementType)
                .addField(new KeyedCodec<>("@AllowList", Codec.STRING), (d, v) -> d.allowList = v, d -> d.allowList)
                .addField(new KeyedCodec<>("@DenyList", Codec.STRING), (d, v) -> d.denyList = v, d -> d.denyList)
                .addField(new KeyedCodec<>("SelectedType", Codec.STRING), (d, v) -> d.selectedType = v, d -> d.selectedType)
                .build();
    }
}
