/*
 * Runs an in-game admin page that edits one skill on a working copy and writes it back only on
 * Save. build lays out the form and fills the four entry lists: requirements, triggers, unlocks
 * and locked items. It binds each button to an event, and many of those events also carry the
 * current text-field values. handleDataEvent decodes each event through EditorGuiData, first
 * copies any field values into the draft, then dispatches on the button name. Reordering rewrites
 * the labels of the two swapped rows in place, while add, edit and confirmed removal open another
 * page that is handed the same draft.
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
import com.dalnoria.api.SkillRequirement;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.unlock.SkillUnlock;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds originalSkill and draftSkill side by side so navigation can detect unsaved changes and
 * Cancel can discard them; every client event for the page is decoded with EditorGuiData.CODEC.
 */
public class AdminSkillEditorPage extends InteractiveCustomUIPage<AdminSkillEditorPage.EditorGuiData> {

    /**
     * Passed on to every page this editor opens, and used on Save to register and persist skills.
     */
    private final SkillManager skillManager;
    /**
     * Save copies the draft's fields onto this same object rather than replacing it, so anything
     * already holding this reference sees the saved values.
     */
    private final SkillDefinition originalSkill; // Null if creating new
    /**
     * All form input and list edits land here; sub-editor pages receive this same object and can
     * hand it back through the second constructor.
     */
    private final SkillDefinition draftSkill; // Working copy

    // Safety
    private String pendingDeleteKey = null;
    /**
     * Two-click delete guard: the key names the list and row of the first Remove click, for
     * example "REQ:2", and the time records that click; a matching click within 5000 ms performs
     * the removal. Both are per-instance, so every newly built page starts unarmed.
     */
    private long pendingDeleteTime = 0;

    /**
     * Entry point for editing an existing skill or, when skill is null, for creating a new one.
     */
    public AdminSkillEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
            @Nullable SkillDefinition skill) {
        super(playerRef, CustomPageLifetime.CanDismiss, EditorGuiData.CODEC);
        this.skillManager = skillManager;
        this.originalSkill = skill;

        if (skill != null) {
            // The form edits this copy, leaving the passed skill untouched until Save.
            this.draftSkill = new SkillDefinition(skill);
        } else {
            // A new skill still needs a draftSkill instance to bind the forms.
            this.draftSkill = new SkillDefinition("skill_" + System.currentTimeMillis(), "");
        }
    }

    // Constructor for when returning from a sub-editor with a modified draft
    public AdminSkillEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager,
            @Nullable SkillDefinition originalSkill, @Nonnull SkillDefinition draftSkill) {
        super(playerRef, CustomPageLifetime.CanDismiss, EditorGuiData.CODEC);
        this.skillManager = skillManager;
        this.originalSkill = originalSkill;
        // No copy is taken here, so the draft keeps every change made on this page and in the page
        // that returned it, while originalSkill stays the base that isDirty compares against.
        this.draftSkill = draftSkill;
    }

    /**
     * Builds the whole page from draftSkill each time it is opened. Rows are appended in list
     * order, so row r of each container lines up with list index r; every row binding and every
     * row update relies on that alignment.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store) {
        // Base UI
        builder.append("DalnoRia/admin.ui");

        // Inject Editor Content
        builder.append("#ContentContainer", "DalnoRia/admin_skill_editor.ui");
        // The title uses the original's name, not the draft's, so it shows the saved name while
        // edits are in progress.
        builder.set("#PageTitle.Text",
                originalSkill == null ? "Create New Skill" : "Edit Skill: " + originalSkill.getDisplayName());

        // Nav
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills",
                EventData.of("Button", "NavSkills"), false);
        // These navigation buttons send only a Button value and no form fields, so
        // updateDraftFromForm leaves the draft unchanged for them.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill",
                EventData.of("Button", "NavAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers",
                EventData.of("Button", "NavPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo", EventData.of("Button", "NavInfo"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings",
                EventData.of("Button", "NavSettings"), false);
        // The item browser button sends "NavBrowser", which is the name handleDataEvent and
        // isNavigation test for, not "NavItemBrowser".
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser",
                EventData.of("Button", "NavBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser",
                EventData.of("Button", "NavMobBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Button", "Close"), false);

        // Fields
        builder.set("#NameField.Value", Objects.requireNonNull(draftSkill.getDisplayName()));
        builder.set("#DescriptionField.Value", draftSkill.getDescription());
        // Numbers are written with String.valueOf, so a double such as 50.0 shows as "50.0", which
        // Double.parseDouble reads back unchanged.
        builder.set("#BaseXpField.Value", String.valueOf(draftSkill.getBaseXp()));
        builder.set("#MultiplierField.Value", String.valueOf(draftSkill.getMultiplier()));
        // A max level of zero or below is shown as an empty field, and updateDraftFromForm turns
        // an empty field back into 0. A stored 0 shows "", and submitting "" sets 0 again.
        if (draftSkill.getMaxLevel() > 0)
            builder.set("#MaxLevelField.Value", String.valueOf(draftSkill.getMaxLevel()));
        else
            builder.set("#MaxLevelField.Value", "");

        // Requirements List
        int r = 0;
        // Each appended entry becomes the r-th child of the container, addressed as
        // #RequirementListContainer[r]. The counter must advance once per entry to keep selectors
        // and list indices aligned.
        for (SkillRequirement requirement : draftSkill.getRequirements()) {
            builder.append("#RequirementListContainer", "DalnoRia/admin_requirement_entry.ui");
            String entryId = "#RequirementListContainer[" + r + "]";
            // Row buttons send their row index as a string together with all form fields, so typed
            // but unsent text is captured before the row action runs.
            builder.set(entryId + " #RequirementType.Text", requirement.getType().name());

            // Move Up
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveUp",
                    createFormData("MoveRequirementUp").append("RequirementIndex", String.valueOf(r)), false);
            // Move Down
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveDown",
                    createFormData("MoveRequirementDown").append("RequirementIndex", String.valueOf(r)), false);

            // Edit
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #EditRequirement",
                    createFormData("EditRequirement").append("RequirementIndex", String.valueOf(r)), false);
            // Remove
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #RemoveRequirement",
                    createFormData("RemoveRequirement").append("RequirementIndex", String.valueOf(r)), false);
            r++;
        }

        // Add Requirement
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AddRequirementButton",
                createFormData("AddRequirement"), false);

        // Triggers List
        int i = 0;
        // Trigger rows follow the same layout and send their index under TriggerIndex.
        for (SkillTrigger trigger : draftSkill.getTriggers()) {
            builder.append("#TriggerListContainer", "DalnoRia/admin_trigger_entry.ui");
            String entryId = "#TriggerListContainer[" + i + "]";
            builder.set(entryId + " #TriggerType.Text", trigger.getType().name());

            // Move Up
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveUp",
                    createFormData("MoveTriggerUp").append("TriggerIndex", String.valueOf(i)), false);
            // Move Down
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveDown",
                    createFormData("MoveTriggerDown").append("TriggerIndex", String.valueOf(i)), false);

            // Edit
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #EditTrigger",
                    createFormData("EditTrigger").append("TriggerIndex", String.valueOf(i)), false);
            // Remove
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #RemoveTrigger",
                    createFormData("RemoveTrigger").append("TriggerIndex", String.valueOf(i)), false);
            i++;
        }

        // Add Trigger
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AddTriggerButton",
                createFormData("AddTrigger"), false);

        // Unlocks List
        int u = 0;
        for (SkillUnlock unlock : draftSkill.getUnlocks()) {
            builder.append("#UnlockListContainer", "DalnoRia/admin_unlock_entry.ui");
            String entryId = "#UnlockListContainer[" + u + "]";
            // Unlock labels add the unlock level, so an entry at level 5 reads as its type name
            // followed by " (Lvl 5)".
            builder.set(entryId + " #UnlockType.Text", unlock.getType().name() + " (Lvl " + unlock.getLevel() + ")");

            // Move Up
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveUp",
                    createFormData("MoveUnlockUp").append("UnlockIndex", String.valueOf(u)), false);
            // Move Down
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveDown",
                    createFormData("MoveUnlockDown").append("UnlockIndex", String.valueOf(u)), false);

            // Edit
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #EditUnlock",
                    createFormData("EditUnlock").append("UnlockIndex", String.valueOf(u)), false);
            // Remove
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #RemoveUnlock",
                    createFormData("RemoveUnlock").append("UnlockIndex", String.valueOf(u)), false);
            u++;
        }
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AddUnlockButton",
                createFormData("AddUnlock"), false);

        // Locked Items List
        int l = 0;
        // Locked item rows are labelled by item id and level and send their index under ItemIndex,
        // which handleDataEvent reads as -1 when it is absent.
        for (LockedItem item : draftSkill.getLockedItems()) {
            builder.append("#LockedItemListContainer", "DalnoRia/admin_locked_item_entry.ui");
            String entryId = "#LockedItemListContainer[" + l + "]";
            builder.set(entryId + " #ItemName.Text", item.getItemId() + " (Lvl " + item.getLevel() + ")");

            // Move Up
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveUp",
                    createFormData("MoveLockedItemUp").append("ItemIndex", String.valueOf(l)), false);
            // Move Down
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #MoveDown",
                    createFormData("MoveLockedItemDown").append("ItemIndex", String.valueOf(l)), false);

            // Edit
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #EditLockedItem",
                    createFormData("EditLockedItem").append("ItemIndex", String.valueOf(l)), false);
            // Remove
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, entryId + " #RemoveLockedItem",
                    createFormData("RemoveLockedItem").append("ItemIndex", String.valueOf(l)), false);
            l++;
        }
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AddLockedItemButton",
                createFormData("AddLockedItem"), false);

        // Actions
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton", createFormData("Save"), false);
        // Save carries the form fields so the last edits reach the draft before saving. Cancel
        // sends only its name and leaves without saving, which discards the draft.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton",
                EventData.of("Button", "Cancel"), false);
    }

    @Nonnull
    private EventData createFormData(@Nonnull String action) {
        // Builds the payload for buttons that must not lose typed input. The Button value names
        // the action, and each @-prefixed key is paired with a field's value selector so the event
        // also carries the Name, Description, BaseXp, Multiplier and MaxLevel text, which
        // EditorGuiData decodes into its matching fields.
        return EventData.of("Button", Objects.requireNonNull(action)).append("@Name", "#NameField.Value")
                .append("@Description", "#DescriptionField.Value").append("@BaseXp", "#BaseXpField.Value")
                .append("@Multiplier", "#MultiplierField.Value").append("@MaxLevel", "#MaxLevelField.Value");
    }

    /**
     * Order matters here: the draft is updated from the form first, so isDirty and Save see the
     * latest text. Cancel and Close then leave without a dirty check, other navigation is blocked
     * while dirty, each row or sub-page action returns after its own branch, and Save is tested
     * last.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull EditorGuiData data) {
        super.handleDataEvent(ref, store, data);
        // Without both the Player and PlayerRef components no page can be opened and no
        // notification sent, so the event is dropped.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
            return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        // Update draft from form
        updateDraftFromForm(data);

        // Handle Cancel / Nav
        if ("Cancel".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
            return;
        }
        // Close dismisses the page without saving and without a dirty check.
        if ("Close".equals(data.button)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        // Cancel and Close are also listed in isNavigation but have already returned, so only the
        // Nav buttons reach this check.
        if (isNavigation(data.button)) {
            // The target pages are built without the draft, so leaving now would lose it; the
            // player stays here and gets a warning instead.
            if (isDirty()) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Message.raw("Unsaved Changes"),
                        Message.raw("Please Save or Cancel first."),
                        (String) null, NotificationStyle.Warning);
                return;
            }
            if ("NavSkills".equals(data.button)) {
                player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
            } else if ("NavAddSkill".equals(data.button)) {
                player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, null));
            } else if ("NavBrowser".equals(data.button)) {
                player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, ""));
            } else if ("NavMobBrowser".equals(data.button)) {
                player.getPageManager().openCustomPage(ref, store, new AdminMobSearchPage(playerRef, skillManager, ""));
            } else if ("NavInfo".equals(data.button)) {
                player.getPageManager().openCustomPage(ref, store, new AdminInfoPage(playerRef, skillManager));
            } else if ("NavPlayers".equals(data.button)) {
                player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, skillManager));
            } else if ("NavSettings".equals(data.button)) {
                player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, skillManager));
            }
            return;
        }

        // Handle Movements
        if ("MoveRequirementUp".equals(data.button)) {
            // Moving up needs an index from 1 to size-1. For a list of 3, index 0 is ignored and
            // index 2 swaps with 1.
            if (data.requirementIndex != null) {
                int index = Integer.parseInt(data.requirementIndex);
                if (index > 0 && index < draftSkill.getRequirements().size()) {
                    // The swap reorders the draft list itself, while the rows on screen keep their
                    // positions and bindings. Because each binding refers to a row index, not to
                    // an entry, only the two labels need rewriting and no rebuild is needed.
                    Collections.swap(draftSkill.getRequirements(), index, index - 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addRequirementRowUpdate(update, index);
                    addRequirementRowUpdate(update, index - 1);
                    // Sends only the label changes to the page already open, with an empty set of
                    // new bindings.
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        } else if ("MoveRequirementDown".equals(data.button)) {
            if (data.requirementIndex != null) {
                int index = Integer.parseInt(data.requirementIndex);
                // Moving down needs an index from 0 to size-2. For a list of 3, index 2 is ignored
                // and index 0 swaps with 1; on an empty list size-1 is -1, so no index passes.
                if (index >= 0 && index < draftSkill.getRequirements().size() - 1) {
                    Collections.swap(draftSkill.getRequirements(), index, index + 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addRequirementRowUpdate(update, index);
                    addRequirementRowUpdate(update, index + 1);
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        } else if ("MoveTriggerUp".equals(data.button)) {
            // Trigger, unlock and locked-item moves use the same bounds and the same partial label
            // update as requirements.
            if (data.triggerIndex != null) {
                int index = Integer.parseInt(data.triggerIndex);
                if (index > 0 && index < draftSkill.getTriggers().size()) {
                    Collections.swap(draftSkill.getTriggers(), index, index - 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addTriggerRowUpdate(update, index);
                    addTriggerRowUpdate(update, index - 1);
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        } else if ("MoveTriggerDown".equals(data.button)) {
            if (data.triggerIndex != null) {
                int index = Integer.parseInt(data.triggerIndex);
                if (index >= 0 && index < draftSkill.getTriggers().size() - 1) {
                    Collections.swap(draftSkill.getTriggers(), index, index + 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addTriggerRowUpdate(update, index);
                    addTriggerRowUpdate(update, index + 1);
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        } else if ("MoveUnlockUp".equals(data.button)) {
            if (data.unlockIndex != null) {
                int index = Integer.parseInt(data.unlockIndex);
                if (index > 0 && index < draftSkill.getUnlocks().size()) {
                    Collections.swap(draftSkill.getUnlocks(), index, index - 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addUnlockRowUpdate(update, index);
                    addUnlockRowUpdate(update, index - 1);
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        } else if ("MoveUnlockDown".equals(data.button)) {
            if (data.unlockIndex != null) {
                int index = Integer.parseInt(data.unlockIndex);
                if (index >= 0 && index < draftSkill.getUnlocks().size() - 1) {
                    Collections.swap(draftSkill.getUnlocks(), index, index + 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addUnlockRowUpdate(update, index);
                    addUnlockRowUpdate(update, index + 1);
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        } else if ("MoveLockedItemUp".equals(data.button)) {
            if (data.itemIndex != null) {
                int index = Integer.parseInt(data.itemIndex);
                if (index > 0 && index < draftSkill.getLockedItems().size()) {
                    Collections.swap(draftSkill.getLockedItems(), index, index - 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addLockedItemRowUpdate(update, index);
                    addLockedItemRowUpdate(update, index - 1);
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        } else if ("MoveLockedItemDown".equals(data.button)) {
            if (data.itemIndex != null) {
                int index = Integer.parseInt(data.itemIndex);
                if (index >= 0 && index < draftSkill.getLockedItems().size() - 1) {
                    Collections.swap(draftSkill.getLockedItems(), index, index + 1);
                    UICommandBuilder update = new UICommandBuilder();
                    addLockedItemRowUpdate(update, index);
                    addLockedItemRowUpdate(update, index + 1);
                    sendUpdate(update, new UIEventBuilder(), false);
                }
            }
            return;
        }
        // Handle Sub-Page Navigation
        else if ("AddRequirement".equals(data.button)) {
            // Add passes -1 where Edit passes a row index. The sub-editor also receives
            // originalSkill and draftSkill, the same pair the second constructor takes.
            player.getPageManager().openCustomPage(ref, store,
                    new AdminRequirementEditorPage(playerRef, skillManager, originalSkill, draftSkill, -1));
            return;
        } else if ("EditRequirement".equals(data.button)) {
            // Edit opens the same sub-editor with the clicked row's index.
            if (data.requirementIndex != null) {
                int index = Integer.parseInt(data.requirementIndex);
                player.getPageManager().openCustomPage(ref, store,
                        new AdminRequirementEditorPage(playerRef, skillManager, originalSkill, draftSkill, index));
            }
            return;
        } else if ("RemoveRequirement".equals(data.button)) {
            if (data.requirementIndex != null) {
                int index = Integer.parseInt(data.requirementIndex);
                // The key combines list and index, so a confirmation only counts for the same row.
                // Clicking Remove on another row arms that row instead.
                String key = "REQ:" + index;

                // Trace: a first click on row 2 at 1000 ms stores "REQ:2" and 1000. A second click
                // at 4000 ms gives 3000 < 5000 and removes the row. A second click at 7000 ms
                // gives 6000, which fails the check and arms the guard again.
                if (key.equals(pendingDeleteKey) && System.currentTimeMillis() - pendingDeleteTime < 5000) {
                    // An index outside the list removes nothing, even when the guard matches.
                    if (index >= 0 && index < draftSkill.getRequirements().size()) {
                        draftSkill.getRequirements().remove(index);
                        // Removal shifts later entries down a place, so the page is reopened from
                        // the draft to rebuild rows and bindings with the new indices. The new
                        // instance also starts with no pending delete.
                        player.getPageManager().openCustomPage(ref, store,
                                new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
                        player.sendMessage(Message.raw("Requirement removed."));
                    }
                } else {
                    // Reached on a first click, a click on a different row, or a click after the
                    // 5000 ms window; it arms the guard for this row and asks for a second click.
                    pendingDeleteKey = key;
                    pendingDeleteTime = System.currentTimeMillis();
                    player.sendMessage(Message.raw("§cAre you sure? Click again to remove this requirement."));
                    NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                            Message.raw("Confirm Removal"),
                            Message.raw("Click again to confirm."),
                            (String) null, NotificationStyle.Warning);
                }
            }
            return;
        } else if ("AddTrigger".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, -1));
            return;
        } else if ("EditTrigger".equals(data.button)) {
            if (data.triggerIndex != null) {
                int index = Integer.parseInt(data.triggerIndex);
                player.getPageManager().openCustomPage(ref, store,
                        new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, index));
            }
            return;
        } else if ("RemoveTrigger".equals(data.button)) {
            if (data.triggerIndex != null) {
                int index = Integer.parseInt(data.triggerIndex);
                // Trigger removal uses the "TRIG:" key but otherwise follows requirement removal,
                // as unlock removal does with "UNLOCK:".
                String key = "TRIG:" + index;

                if (key.equals(pendingDeleteKey) && System.currentTimeMillis() - pendingDeleteTime < 5000) {
                    if (index >= 0 && index < draftSkill.getTriggers().size()) {
                        draftSkill.getTriggers().remove(index);
                        player.getPageManager().openCustomPage(ref, store,
                                new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
                        player.sendMessage(Message.raw("Trigger removed."));
                    }
                } else {
                    pendingDeleteKey = key;
                    pendingDeleteTime = System.currentTimeMillis();
                    player.sendMessage(Message.raw("§cAre you sure? Click again to remove this trigger."));
                    NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                            Message.raw("Confirm Removal"),
                            Message.raw("Click again to confirm."),
                            (String) null, NotificationStyle.Warning);
                }
            }
            return;
        } else if ("AddUnlock".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, -1));
            return;
        } else if ("EditUnlock".equals(data.button)) {
            if (data.unlockIndex != null) {
                int index = Integer.parseInt(data.unlockIndex);
                player.getPageManager().openCustomPage(ref, store,
                        new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, index));
            }
            return;
        } else if ("RemoveUnlock".equals(data.button)) {
            if (data.unlockIndex != null) {
                int index = Integer.parseInt(data.unlockIndex);
                String key = "UNLOCK:" + index;

                if (key.equals(pendingDeleteKey) && System.currentTimeMillis() - pendingDeleteTime < 5000) {
                    if (index >= 0 && index < draftSkill.getUnlocks().size()) {
                        draftSkill.getUnlocks().remove(index);
                        player.getPageManager().openCustomPage(ref, store,
                                new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
                        player.sendMessage(Message.raw("Unlock removed."));
                    }
                } else {
                    pendingDeleteKey = key;
                    pendingDeleteTime = System.currentTimeMillis();
                    player.sendMessage(Message.raw("§cAre you sure? Click again to remove this unlock."));
                    NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                            Message.raw("Confirm Removal"),
                            Message.raw("Click again to confirm."),
                            (String) null, NotificationStyle.Warning);
                }
            }
            return;
        } else if ("RemoveLockedItem".equals(data.button)) {
            // Unlike the other lists, a missing index becomes -1 here. The key "LOCKED:-1" can be
            // armed and confirmed, but the bounds check then stops any removal.
            int index = Integer.parseInt(data.itemIndex != null ? data.itemIndex : "-1");
            String key = "LOCKED:" + index;

            if (key.equals(pendingDeleteKey) && System.currentTimeMillis() - pendingDeleteTime < 5000) {
                if (index >= 0 && index < draftSkill.getLockedItems().size()) {
                    draftSkill.getLockedItems().remove(index);
                    player.getPageManager().openCustomPage(ref, store,
                            new AdminSkillEditorPage(playerRef, skillManager, originalSkill, draftSkill));
                    player.sendMessage(Message.raw("Locked Item removed."));
                }
            } else {
                pendingDeleteKey = key;
                pendingDeleteTime = System.currentTimeMillis();
                player.sendMessage(Message.raw("§cAre you sure? Click again to remove this locked item."));
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Message.raw("Confirm Removal"),
                        Message.raw("Click again to confirm."),
                        (String) null, NotificationStyle.Warning);
            }
            return;
        } else if ("EditLockedItem".equals(data.button)) {
            int index = Integer.parseInt(data.itemIndex != null ? data.itemIndex : "-1");
            // Edit checks the index against the list before opening the sub-editor, so a missing
            // or out-of-range index does nothing.
            if (index >= 0 && index < draftSkill.getLockedItems().size()) {
                player.getPageManager().openCustomPage(ref, store,
                        new AdminLockedItemEditorPage(playerRef, skillManager, originalSkill, draftSkill, index));
            }
            return;
        } else if ("AddLockedItem".equals(data.button)) {
            player.getPageManager().openCustomPage(ref, store,
                    new AdminLockedItemEditorPage(playerRef, skillManager, originalSkill, draftSkill, -1));
            return;
        }

        // Handle Save
        if ("Save".equals(data.button)) {
            // A name made only of spaces counts as empty; the draft is kept and the page stays
            // open so it can be corrected.
            if (draftSkill.getDisplayName().trim().isEmpty()) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Message.raw("Validation Error"),
                        Message.raw("Display Name cannot be empty."),
                        (String) null,
                        NotificationStyle.Warning);
                return;
            }

            // An existing skill gets the edited fields copied onto it one by one, and the list
            // setters receive the draft's own list objects. A new skill has no original, so the
            // draft itself is registered.
            if (originalSkill != null) {
                // Update original
                originalSkill.setDisplayName(draftSkill.getDisplayName());
                originalSkill.setDescription(draftSkill.getDescription());
                originalSkill.setBaseXp(draftSkill.getBaseXp());
                originalSkill.setMultiplier(draftSkill.getMultiplier());
                originalSkill.setMaxLevel(draftSkill.getMaxLevel());
                originalSkill.setTriggers(draftSkill.getTriggers());
                originalSkill.setRequirements(draftSkill.getRequirements());
                originalSkill.setUnlocks(draftSkill.getUnlocks());
                originalSkill.setLockedItems(draftSkill.getLockedItems());
            } else {
                // New skill - Register it
                skillManager.registerSkill(draftSkill);
            }

            // Persists after either branch, so both edited and newly registered skills are
            // written; the player's stats are then recalculated from the saved data.
            skillManager.saveAll();

            // Recalculate stats after saving
            LevelUpUtil.recalculateStats(skillManager, store, playerRef);

            // Confirms with the draft's name and then returns to the skill list, so this editor
            // and its draft are left behind.
            player.sendMessage(Message.raw("Skill saved: " + draftSkill.getDisplayName()));
            // Go back to list
            player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
        }
    }

    /**
     * Lists every button that leaves the page. A new navigation button must be added here as well
     * as bound in build; otherwise it falls through every branch, including Save, and does
     * nothing.
     */
    private boolean isNavigation(String button) {
        return "NavSkills".equals(button) || "NavAddSkill".equals(button) || "Close".equals(button)
                || "Cancel".equals(button) || "NavBrowser".equals(button)
                || "NavMobBrowser".equals(button) || "NavInfo".equals(button) || "NavPlayers".equals(button)
                || "NavSettings".equals(button);
    }

    /**
     * Reports whether leaving would lose edits. For an existing skill the scalar fields are
     * compared exactly and the four lists only by size, so a reorder or an in-place entry edit
     * that keeps the sizes is not reported.
     */
    private boolean isDirty() {
        // Compare draftSkill with originalSkill (if exists) or with new defaults
        if (originalSkill == null) {
            // New skill: dirty if name isn't empty OR other fields are non-default (heuristic)
            if (!draftSkill.getDisplayName().isEmpty()) return true;
            // A new draft counts as changed if any text is non-empty, any list has entries, or
            // base XP, multiplier or max level differ from 50.0, 2.0 and 100. A max level cleared
            // to blank becomes 0 and so counts as a change.
            if (!draftSkill.getDescription().isEmpty()) return true;
            if (draftSkill.getBaseXp() != 50.0) return true;
            if (draftSkill.getMultiplier() != 2.0) return true;
            if (draftSkill.getMaxLevel() != 100) return true;
            if (!draftSkill.getRequirements().isEmpty()) return true;
            if (!draftSkill.getTriggers().isEmpty()) return true;
            if (!draftSkill.getUnlocks().isEmpty()) return true;
            if (!draftSkill.getLockedItems().isEmpty()) return true;
            return false;
        }

        // Existing skill compare
        if (!Objects.equals(originalSkill.getDisplayName(), draftSkill.getDisplayName())) return true;
        if (!Objects.equals(originalSkill.getDescription(), draftSkill.getDescription())) return true;
        // Doubles are compared with !=, so typing "2" or "2.0" both parse to 2.0 and compare equal
        // to a stored 2.0.
        if (originalSkill.getBaseXp() != draftSkill.getBaseXp()) return true;
        if (originalSkill.getMultiplier() != draftSkill.getMultiplier()) return true;
        if (originalSkill.getMaxLevel() != draftSkill.getMaxLevel()) return true;
        
        // Only list sizes are compared from here on, for example 3 requirements against 3 is
        // unchanged whatever their order.
        if (originalSkill.getRequirements().size() != draftSkill.getRequirements().size()) return true;
        if (originalSkill.getTriggers().size() != draftSkill.getTriggers().size()) return true;
        if (originalSkill.getUnlocks().size() != draftSkill.getUnlocks().size()) return true;
        if (originalSkill.getLockedItems().size() != draftSkill.getLockedItems().size()) return true;

        return false;
    }

    /**
     * Rewrites one existing row label from the current list entry. Indices outside the list are
     * ignored, so callers can pass a neighbour without checking it first.
     */
    private void addRequirementRowUpdate(UICommandBuilder builder, int index) {
        if (index < 0 || index >= draftSkill.getRequirements().size())
            return;
        SkillRequirement req = draftSkill.getRequirements().get(index);
        String entryId = "#RequirementListContainer[" + index + "]";
        builder.set(entryId + " #RequirementType.Text", req.getType().name());
    }

    /**
     * Same row update as for requirements, applied to the trigger container.
     */
    private void addTriggerRowUpdate(UICommandBuilder builder, int index) {
        if (index < 0 || index >= draftSkill.getTriggers().size())
            return;
        SkillTrigger trigger = draftSkill.getTriggers().get(index);
        String entryId = "#TriggerListContainer[" + index + "]";
        builder.set(entryId + " #TriggerType.Text", trigger.getType().name());
    }

    /**
     * Same row update for unlocks, rebuilding the type and level label exactly as build writes it.
     */
    private void addUnlockRowUpdate(UICommandBuilder builder, int index) {
        if (index < 0 || index >= draftSkill.getUnlocks().size())
            return;
        SkillUnlock unlock = draftSkill.getUnlocks().get(index);
        String entryId = "#UnlockListContainer[" + index + "]";
        builder.set(entryId + " #UnlockType.Text", unlock.getType().name() + " (Lvl " + unlock.getLevel() + ")");
    }

    /**
     * Same row update for locked items, rebuilding the item id and level label exactly as build
     * writes it.
     */
    private void addLockedItemRowUpdate(UICommandBuilder builder, int index) {
        if (index < 0 || index >= draftSkill.getLockedItems().size())
            return;
        LockedItem item = draftSkill.getLockedItems().get(index);
        String entryId = "#LockedItemListContainer[" + index + "]";
        builder.set(entryId + " #ItemName.Text", item.getItemId() + " (Lvl " + item.getLevel() + ")");
    }

    /**
     * Copies each form value that arrived with the event into the draft. A null value means the
     * event carried no form fields, as with navigation buttons, and leaves that field as it was.
     */
    private void updateDraftFromForm(EditorGuiData data) {
        if (data.name != null)
            draftSkill.setDisplayName(data.name);
        if (data.description != null)
            draftSkill.setDescription(data.description);
        // Text that does not parse as a number is ignored and the earlier value kept; for example
        // "abc" for base XP changes nothing.
        if (data.baseXp != null) {
            try {
                draftSkill.setBaseXp(Double.parseDouble(data.baseXp));
            } catch (Exception ignored) {
            }
        }
        if (data.multiplier != null) {
            try {
                draftSkill.setMultiplier(Double.parseDouble(data.multiplier));
            } catch (Exception ignored) {
            }
        }
        // Events without form data (navigation, cancel) leave the max level untouched
        if (data.maxLevel != null) {
            // A non-numeric max level keeps the old value, while an empty field sets 0, the value
            // build shows as blank.
            if (!data.maxLevel.isEmpty()) {
                try {
                    draftSkill.setMaxLevel(Integer.parseInt(data.maxLevel));
                } catch (Exception ignored) {
                }
            } else {
                draftSkill.setMaxLevel(0);
            }
        }
    }

    /**
     * Decoded form of one client event. Every value is a string, and fields the codec does not set
     * stay null, which the handler uses to tell form-carrying events from plain button events.
     */
    public static class EditorGuiData {
        public String button;
        public String name;
        public String description;
        public String baseXp;
        public String multiplier;
        public String maxLevel;
        /**
         * Row indices arrive as strings and are parsed with Integer.parseInt in the handler; each
         * list has its own key, so one event names one row of one list.
         */
        public String requirementIndex;
        public String triggerIndex;
        public String unlockIndex;
        public String itemIndex;

        /**
         * Maps the wire keys used in build and createFormData to fields; the @-prefixed keys must
         * match those in createFormData exactly, or the values arrive as null and the draft is not
         * updated.
         */
        @Nonnull
        public static final BuilderCodec<EditorGuiData> CODEC = BuilderCodec
                .builder(EditorGuiData.class, EditorGuiData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (e, v) -> e.button = v, e -> e.button)
                .addField(new KeyedCodec<>("@Name", Codec.STRING), (e, v) -> e.name = v, e -> e.name)
                .addField(new KeyedCodec<>("@Description", Codec.STRING), (e, v) -> e.description = v,
                        e -> e.description)
                .addField(new KeyedCodec<>("@BaseXp", Codec.STRING), (e, v) -> e.baseXp = v, e -> e.baseXp)
                .addField(new KeyedCodec<>("@Multiplier", Codec.STRING), (e, v) -> e.multiplier = v, e -> e.multiplier)
                .addField(new KeyedCodec<>("@MaxLevel", Codec.STRING), (e, v) -> e.maxLevel = v, e -> e.maxLevel)
                .addField(new KeyedCodec<>("RequirementIndex", Codec.STRING), (e, v) -> e.requirementIndex = v,
                        e -> e.requirementIndex)
                .addField(new KeyedCodec<>("TriggerIndex", Codec.STRING), (e, v) -> e.triggerIndex = v,
                        e -> e.triggerIndex)
                .addField(new KeyedCodec<>("UnlockIndex", Codec.STRING), (e, v) -> e.unlockIndex = v,
                        e -> e.unlockIndex)
                .addField(new KeyedCodec<>("ItemIndex", Codec.STRING), (e, v) -> e.itemIndex = v,
                        e -> e.itemIndex)
                .build();
    }
}
