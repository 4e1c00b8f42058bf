/*
 * Shows an admin form for editing one trigger of a draft skill and turns the player's button
 * presses into edits of that draft. Every field is final, so each change of view (opening the type
 * picker, picking a type, cancelling the picker, toggling movement) opens a fresh instance that
 * carries the current form text forward. `build` lays out either the form view or the
 * type-selection view and binds buttons whose events send the form's field values back.
 * `handleDataEvent` merges those values with the ones this instance holds. Save writes a
 * `SkillTrigger` into the draft and returns to `AdminSkillEditorPage`. The search buttons first
 * write the form into the draft and then open `AdminItemSearchPage` for the allow or deny list.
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
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Client events are decoded into `TriggerGuiData` through its `CODEC`, which is passed to the
 * superclass, and the page can be dismissed by the player.
 */
public class AdminTriggerEditorPage extends InteractiveCustomUIPage<AdminTriggerEditorPage.TriggerGuiData> {

    private final SkillManager skillManager;
    /**
     * Never changed here; it is only handed on to the skill editor and item search pages so they
     * can keep comparing against it.
     */
    private final SkillDefinition originalSkill;
    /**
     * Shared with the skill editor and item search pages and changed in place by Save and by
     * `saveTempState`, so edits made here are visible to those pages without copying.
     */
    private final SkillDefinition draftSkill;
    /**
     * A value of -1 means a new trigger that is appended on Save. A value inside the draft's
     * trigger list edits that trigger in place.
     */
    private final int triggerIndex;
    /**
     * Every form value is held as raw text, so unparseable input survives page rebuilds and is
     * only converted to numbers on Save or `saveTempState`.
     */
    private final String triggerType;
    private final String allowList;
    private final String denyList;
    private final String cooldown;
    private final String minLevel;
    private final String maxLevel;
    private final String xpReward;
    /**
     * Only shown and toggled for SWIM and CLIMB, but it is always copied into the trigger on Save.
     */
    private final boolean requiresMovement;
    /**
     * When true, `build` shows the list of trigger types instead of the form.
     */
    private final boolean isSelectionMode;

    /**
     * Entry point from the skill editor: every form value is null, so all of them are read from
     * the trigger at `triggerIndex`.
     */
    public AdminTriggerEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
                                  SkillDefinition originalSkill, SkillDefinition draftSkill, int triggerIndex) {
        this(playerRef, skillManager, originalSkill, draftSkill, triggerIndex, null, null, null, null, null, null, null,
                false, false);
    }

    /**
     * Restores a form with given values and never opens the selection view.
     */
    public AdminTriggerEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
                                  SkillDefinition originalSkill, SkillDefinition draftSkill, int triggerIndex,
                                  String type, String allow, String deny, String cooldown, String minLevel,
                                  String maxLevel, String xpReward, boolean requiresMovement) {
        this(playerRef, skillManager, originalSkill, draftSkill, triggerIndex, type, allow, deny, cooldown, minLevel,
                maxLevel, xpReward, requiresMovement, false);
    }

    /**
     * The only constructor that sets selection mode; the other two delegate here with
     * `isSelectionMode` false.
     */
    private AdminTriggerEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
                                   SkillDefinition originalSkill, SkillDefinition draftSkill, int triggerIndex,
                                   String type, String allow, String deny, String cooldown, String minLevel,
                                   String maxLevel, String xpReward, boolean requiresMovement, boolean isSelectionMode) {
        super(playerRef, CustomPageLifetime.CanDismiss, TriggerGuiData.CODEC);
        this.skillManager = skillManager;
        this.originalSkill = originalSkill;
        this.draftSkill = draftSkill;
        this.triggerIndex = triggerIndex;
        this.isSelectionMode = isSelectionMode;

        SkillTrigger t;
        // An index outside the list, including -1, falls back to a fresh BLOCK_BREAK trigger, so a
        // new trigger's fields start from that trigger's defaults.
        if (triggerIndex >= 0 && triggerIndex < draftSkill.getTriggers().size()) {
            t = draftSkill.getTriggers().get(triggerIndex);
        } else {
            t = new SkillTrigger(TriggerType.BLOCK_BREAK);
        }

        // If adding new (-1), default to placeholder
        this.triggerType = type != null ? type
                : ((triggerIndex == -1) ? "Click here to select a trigger type" : t.getType().name());

        // Lists are shown comma-joined, and `parseList` splits them back, so "a, b" round-trips to
        // ["a","b"].
        this.allowList = allow != null ? allow : String.join(", ", t.getAllowList());
        this.denyList = deny != null ? deny : String.join(", ", t.getDenyList());
        this.cooldown = cooldown != null ? cooldown : String.valueOf(t.getCooldown());
        this.minLevel = minLevel != null ? minLevel : String.valueOf(t.getMinLevel());
        this.maxLevel = maxLevel != null ? maxLevel : String.valueOf(t.getMaxLevel());
        this.xpReward = xpReward != null ? xpReward : String.valueOf(t.getXpReward());
        // The movement flag argument counts only when a type string is given. When the type is
        // null (the three-argument constructor passes null for both), the stored trigger's own
        // flag is used instead.
        if (type == null)
            this.requiresMovement = t.isRequiresMovement();
        else
            this.requiresMovement = requiresMovement;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder evt,
            @Nonnull Store<EntityStore> store) {
        // The shared admin layout is appended first so that `#ContentContainer` exists before the
        // editor layout is loaded into it.
        cmd.append("DalnoRia/admin.ui");
        cmd.append("#ContentContainer", "DalnoRia/admin_trigger_editor.ui");

        // Header title
        cmd.set("#PageTitle.Text", "Edit Trigger");

        // Navigation buttons send only a Button value and no form values, and `handleDataEvent`
        // answers them with a warning.
        evt.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills", EventData.of("Button", "NavSkills"),
                false);
        evt.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings", EventData.of("Button", "NavSettings"),
                false);
        // Bind close button
        evt.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Button", "Close"),
                false);

        // Either a trigger type name or the placeholder text set by the constructor for a new
        // trigger.
        cmd.set("#TriggerTypeButton.Text", triggerType);
        cmd.set("#AllowListField.Value", Objects.requireNonNull(allowList));
        cmd.set("#DenyListField.Value", Objects.requireNonNull(denyList));
        cmd.set("#CooldownField.Value", Objects.requireNonNull(cooldown));
        cmd.set("#MinLevelField.Value", Objects.requireNonNull(minLevel));
        cmd.set("#MaxLevelField.Value", Objects.requireNonNull(maxLevel));
        cmd.set("#XpRewardField.Value", Objects.requireNonNull(xpReward));

        // Default hidden state if placeholder is showing
        if (triggerType.contains("Click here")) {
            cmd.set("#TriggerContent.Visible", false);
        } else {
            cmd.set("#TriggerContent.Visible", true);

            // Only SWIM and CLIMB show the movement toggle, and its button is bound only in this
            // case.
            if ("SWIM".equals(triggerType) || "CLIMB".equals(triggerType)) {
                cmd.set("#MovementToggleContainer.Visible", true);
                cmd.set("#RequiresMovementButton.Text", "Requires Movement: " + (requiresMovement ? "ON" : "OFF"));
                evt.addEventBinding(CustomUIEventBindingType.Activating, "#RequiresMovementButton",
                        createFormData("ToggleMovement"), false);
            } else {
                cmd.set("#MovementToggleContainer.Visible", false);
            }

            // These movement-style triggers keep the standard options but hide the allow and deny
            // lists.
            boolean isSimpleTrigger = "SPRINT".equals(triggerType) || "GLIDE".equals(triggerType) ||
                    "SWIM".equals(triggerType) || "CLIMB".equals(triggerType) ||
                    "JUMP".equals(triggerType) || "ROLL".equals(triggerType);

            // PLAYER_CHAT swaps the standard options for the chat options and hides both lists.
            // Every other type shows the standard options and both lists.
            if ("PLAYER_CHAT".equals(triggerType)) {
                cmd.set("#StandardOptions.Visible", false);
                cmd.set("#ChatOptions.Visible", true);
                cmd.set("#AllowListContainer.Visible", false);
                cmd.set("#DenyListContainer.Visible", false);
            } else if (isSimpleTrigger) {
                cmd.set("#StandardOptions.Visible", true);
                cmd.set("#ChatOptions.Visible", false);
                cmd.set("#AllowListContainer.Visible", false);
                cmd.set("#DenyListContainer.Visible", false);
            } else {
                cmd.set("#StandardOptions.Visible", true);
                cmd.set("#ChatOptions.Visible", false);
                cmd.set("#AllowListContainer.Visible", true);
                cmd.set("#DenyListContainer.Visible", true);
            }
        }

        if (isSelectionMode) {
            cmd.set("#FormView.Visible", false);
            cmd.set("#SelectionView.Visible", true);

            // One button is appended per `TriggerType`, and the Nth appended child is addressed by
            // the enum ordinal. This assumes `#SelectionContainer` starts empty, so child index
            // and ordinal match, e.g. the third constant lands at `#SelectionContainer[2]`.
            for (TriggerType t : TriggerType.values()) {
                String typeName = t.name();
                cmd.append("#SelectionContainer", "DalnoRia/simple_text_button.ui");
                int index = t.ordinal();
                String selector = "#SelectionContainer[" + index + "]";
                cmd.set(selector + " #Button.Text", typeName);
                // SelectedType carries the literal enum name, not a field reference, and the form
                // values are sent too, so text typed before opening the picker is kept.
                evt.addEventBinding(CustomUIEventBindingType.Activating, selector + " #Button",
                        createFormData("SelectType").append("SelectedType", typeName), false);
            }
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#CancelSelectionButton",
                    createFormData("CancelSelection"), false);

        } else {
            cmd.set("#FormView.Visible", true);
            cmd.set("#SelectionView.Visible", false);

            // None of the bindings in this file send `@TriggerType`, so `handleDataEvent` always
            // uses the held `triggerType` for these actions.
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#TriggerTypeButton",
                    createFormData("OpenSelection"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton", createFormData("Save"), false);
            // Cancel sends no form values because it discards the form.
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton", EventData.of("Button", "Cancel"),
                    false);

            evt.addEventBinding(CustomUIEventBindingType.Activating, "#SearchAllowButton",
                    createFormData("SearchAllow"), false);
            evt.addEventBinding(CustomUIEventBindingType.Activating, "#SearchDenyButton",
                    createFormData("SearchDeny"), false);
        }
    }

    /**
     * Builds the event payload for an action together with the six text fields. Each "@" key
     * matches a key in `TriggerGuiData.CODEC`, which is how the values reach the matching fields.
     */
    private EventData createFormData(String action) {
        return EventData.of("Button", Objects.requireNonNull(action))
                .append("@AllowList", "#AllowListField.Value")
                .append("@DenyList", "#DenyListField.Value")
                .append("@Cooldown", "#CooldownField.Value")
                .append("@MinLevel", "#MinLevelField.Value")
                .append("@MaxLevel", "#MaxLevelField.Value")
                .append("@XpReward", "#XpRewardField.Value");
    }

    /**
     * Handles one client event by rebuilding this page, switching to another page, or notifying
     * the player. Each branch returns, so at most one action runs per event.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull TriggerGuiData data) {
        super.handleDataEvent(ref, store, data);
        // Events from an entity without Player or PlayerRef components are ignored.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
            return;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        // Handle close button directly
        if ("Close".equals(data.button)) {
            // Close leaves without touching the draft in this handler. Changes already written by
            // `saveTempState` stay in the draft.
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        if ("Cancel".equals(data.button)) {
            // Returns to the skill editor without writing this form. As with Close, changes
            // already written by `saveTempState` remain in the draft.
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
            return;
        }

        // These navigation actions are refused with a warning, so this editor is left only through
        // Save, Cancel or Close.
        if ("NavSkills".equals(data.button) || "NavAddSkill".equals(data.button) ||
                "NavPlayers".equals(data.button) || "NavInfo".equals(data.button) ||
                "NavBrowser".equals(data.button) || "MobBrowser".equals(data.button) ||
                "NavSettings".equals(data.button)) {
            NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                    Message.raw("Sub-editor Active"),
                    Message.raw("Please Save or Cancel to return."),
                    (String) null, NotificationStyle.Warning);
            return;
        }

        // A value sent by the client replaces the held one, and a null value, meaning the key was
        // not sent, keeps the held one. For example, a Save with `@Cooldown` "30" uses "30" even
        // if the page was built with "0".
        String typeStr = data.triggerType == null ? triggerType : data.triggerType;
        String allow = data.allowList == null ? allowList : data.allowList;
        String deny = data.denyList == null ? denyList : data.denyList;
        String cd = data.cooldown == null ? cooldown : data.cooldown;
        String min = data.minLevel == null ? minLevel : data.minLevel;
        String max = data.maxLevel == null ? maxLevel : data.maxLevel;
        String xp = data.xpReward == null ? xpReward : data.xpReward;

        if ("OpenSelection".equals(data.button)) {
            // Reopens the same page in selection mode with the merged values, so nothing typed so
            // far is lost.
            player.getPageManager().openCustomPage(ref, store,
                    new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, triggerIndex,
                            typeStr, allow, deny, cd, min, max, xp, requiresMovement, true));
            return;
        }

        if ("CancelSelection".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, triggerIndex,
                            typeStr, allow, deny, cd, min, max, xp, requiresMovement, false));
            return;
        }

        // A null `SelectedType` does nothing and leaves the current page open. Picking a type
        // resets the movement flag to false.
        if ("SelectType".equals(data.button)) {
            if (data.selectedType != null) {
                player.getPageManager().openCustomPage(ref, store,
                        new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, triggerIndex,
                                data.selectedType, allow, deny, cd, min, max, xp, false, false));
            }
            return;
        }

        if ("ToggleMovement".equals(data.button)) {
            // Rebuilds the page with the flag inverted and the merged text kept.
            player.getPageManager().openCustomPage(ref, store,
                    new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, triggerIndex,
                            typeStr, allow, deny, cd, min, max, xp, !requiresMovement, false));
            return;
        }

        // LIST BUILDER ACTIONS
        if ("SearchAllow".equals(data.button)) {
            // The form has to reach the draft before the search page opens, because that page
            // edits the trigger by index inside the draft.
            saveTempState(typeStr, allow, deny, cd, min, max, xp, requiresMovement);
            // For a new trigger, saveTempState has just appended it, so it sits at the last index.
            int indexToOpen = (triggerIndex == -1) ? draftSkill.getTriggers().size() - 1 : triggerIndex;
            player.getPageManager().openCustomPage(ref, store,
                    new AdminItemSearchPage(playerRef, skillManager, "", originalSkill, draftSkill, indexToOpen,
                            "ALLOW"));
            return;
        }
        if ("SearchDeny".equals(data.button)) {
            saveTempState(typeStr, allow, deny, cd, min, max, xp, requiresMovement);
            int indexToOpen = (triggerIndex == -1) ? draftSkill.getTriggers().size() - 1 : triggerIndex;
            player.getPageManager().openCustomPage(ref, store,
                    new AdminItemSearchPage(playerRef, skillManager, "", originalSkill, draftSkill, indexToOpen,
                            "DENY"));
            return;
        }

        if ("CycleType".equals(data.button)) {
            TriggerType current;
            try {
                // A name that is not a `TriggerType`, such as the placeholder, is treated as
                // BLOCK_BREAK before advancing.
                current = TriggerType.valueOf(typeStr);
            } catch (IllegalArgumentException e) {
                current = TriggerType.BLOCK_BREAK;
            }
            // Moves to the next constant and wraps around: with N constants, ordinal N-1 becomes
            // (N-1+1) % N = 0.
            TriggerType next = TriggerType.values()[(current.ordinal() + 1) % TriggerType.values().length];
            player.getPageManager().openCustomPage(ref, store,
                    new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, triggerIndex,
                            next.name(), allow, deny, cd, min, max, xp, requiresMovement, false));
            return;
        }

        if ("Save".equals(data.button)) {
            // VALIDATION: Prevent saving if user hasn't selected a type
            if (typeStr.contains("Click here")) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Message.raw("Validation Error"),
                        Message.raw("You must select a Trigger Type!"),
                        (String) null, NotificationStyle.Warning);
                return;
            }

            SkillTrigger trigger;
            try {
                // An unknown type name is saved as BLOCK_BREAK instead of failing.
                trigger = new SkillTrigger(TriggerType.valueOf(typeStr));
            } catch (IllegalArgumentException e) {
                trigger = new SkillTrigger(TriggerType.BLOCK_BREAK);
            }

            // Blank entries are dropped, so an empty field gives an empty list.
            trigger.setAllowList(parseList(allow));
            trigger.setDenyList(parseList(deny));
            trigger.setRequiresMovement(requiresMovement);
            try {
                // Text that cannot be parsed, including blanks, decimals like "1.5" or values out
                // of range for long or int, falls back to 0, except max level, which falls back to
                // `Integer.MAX_VALUE`.
                trigger.setCooldown(Long.parseLong(cd));
            } catch (NumberFormatException e) {
                trigger.setCooldown(0L);
            }
            try {
                trigger.setMinLevel(Integer.parseInt(min));
            } catch (NumberFormatException e) {
                trigger.setMinLevel(0);
            }
            try {
                trigger.setMaxLevel(Integer.parseInt(max));
            } catch (NumberFormatException e) {
                trigger.setMaxLevel(Integer.MAX_VALUE);
            }
            try {
                trigger.setXpReward(Integer.parseInt(xp));
            } catch (NumberFormatException e) {
                trigger.setXpReward(0);
            }

            // An index inside the list replaces that trigger in place, keeping its per-id XP values.
            // Any other index, including -1, appends the trigger.
            if (triggerIndex >= 0 && triggerIndex < draftSkill.getTriggers().size()) {
                // The new trigger object replaces the old one, so its XP values are copied across
                // explicitly. Otherwise they would be lost.
                trigger.setXpValues(draftSkill.getTriggers().get(triggerIndex).getXpValues());
                draftSkill.getTriggers().set(triggerIndex, trigger);
            } else {
                draftSkill.addTrigger(trigger);
            }
            // Returns to the skill editor with the updated draft. The draft still has to be saved
            // there to affect the skill.
            player.getPageManager().openCustomPage(ref, store,
                    new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
        }
    }

    /**
     * Writes the current form into the draft without leaving the page. Unlike Save, it changes the
     * existing trigger object in place, and it keeps a field's previous value when its text does
     * not parse.
     */
    private void saveTempState(String type, String allow, String deny, String cd, String min, String max, String xp,
                               boolean requiresMovement) {
        SkillTrigger t;
        // Inside the list, the existing trigger is edited, so its XP values and other unset
        // properties are kept. Out of range, a new trigger is created, but only -1 adds it to the
        // draft, so any other out-of-range index writes to an object that nothing keeps.
        if (triggerIndex >= 0 && triggerIndex < draftSkill.getTriggers().size()) {
            t = draftSkill.getTriggers().get(triggerIndex);
        } else {
            // `type` must be an exact `TriggerType` name; otherwise `valueOf` throws
            // `IllegalArgumentException`, which this method does not catch, and for -1 that
            // happens before the trigger is added.
            t = new SkillTrigger(TriggerType.valueOf(type));
            if (triggerIndex == -1)
                draftSkill.addTrigger(t);
        }

        t.setType(TriggerType.valueOf(type));
        t.setAllowList(parseList(allow));
        t.setDenyList(parseList(deny));
        t.setRequiresMovement(requiresMovement);
        // Each failed parse is ignored on its own, so for example a bad cooldown still lets min
        // level, max level and XP reward be written.
        try {
            t.setCooldown(Long.parseLong(cd));
        } catch (Exception ignored) {
        }
        try {
            t.setMinLevel(Integer.parseInt(min));
        } catch (Exception ignored) {
        }
        try {
            t.setMaxLevel(Integer.parseInt(max));
        } catch (Exception ignored) {
        }
        try {
            t.setXpReward(Integer.parseInt(xp));
        } catch (Exception ignored) {
        }
    }

    /**
     * Splits on commas, trims each piece and drops empty ones. For example " stone, , dirt ,"
     * gives ["stone", "dirt"], and null or blank input gives a new empty list.
     */
    private List<String> parseList(String input) {
        if (input == null || input.trim().isEmpty())
            return new ArrayList<>();
        return Arrays.stream(input.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Mutable event payload filled by `CODEC`. Its fields start null, and `handleDataEvent` reads
     * null as "not sent" and keeps the page's own value.
     */
    public static class TriggerGuiData {
        public String button, triggerType, allowList, denyList, cooldown, minLevel, maxLevel, xpReward, selectedType;

        @Nonnull
        public static final BuilderCodec<TriggerGuiData> CODEC = BuilderCodec
                .builder(TriggerGuiData.class, TriggerGuiData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v,
                        d -> d.button)
                .addField(new KeyedCodec<>("@TriggerType", Codec.STRING), (d, v) -> d.triggerType = v,
                        d -> d.triggerType)
                .addField(new KeyedCodec<>("@AllowList", Codec.STRING), (d, v) -> d.allowList = v, d -> d.allowList)
                .addField(new KeyedCodec<>("@DenyList", Codec.STRING), (d, v) -> d.denyList = v, d -> d.denyList)
                .addField(new KeyedCodec<>("@Cooldown", Codec.STRING), (d, v) -> d.cooldown = v, d -> d.cooldown)
                .addField(new KeyedCodec<>("@MinLevel", Codec.STRING), (d, v) -> d.minLevel = v, d -> d.minLevel)
                .addField(new KeyedCodec<>("@MaxLevel", Codec.STRING), (d, v) -> d.maxLevel = v, d -> d.maxLevel)
                .addField(new KeyedCodec<>("@XpReward", Codec.STRING), (d, v) -> d.xpReward = v, d -> d.xpReward)
                .addField(new KeyedCodec<>("SelectedType", Codec.STRING), (d, v) -> d.selectedType = v,
                        d -> d.selectedType).build();
    }
}
