/*
 * An admin custom UI page that shows item IDs as cards in a six-column grid, filtered by a
 * space-separated search query. Each card either sends its ID to the player in chat or toggles it
 * in a selection set that is written back into a draft skill. The constructor picks the mode and
 * pre-fills the selection from the draft entry at triggerIndex. build lays out the whole page
 * once, while search changes and selection clicks rebuild only the grid through buildItemList and
 * send a partial update. handleDataEvent routes each decoded SearchData action to navigation,
 * search, selection or save, and save writes into the draft before opening the matching editor
 * page.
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
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.command.system.MatchResult;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.DalnoRia;
import com.dalnoria.api.RequirementType;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillRequirement;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.manager.SkillManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Item Browser - Grid layout with 6 columns
 * Can be used for browsing or selecting IDs for allow/deny lists, unlock targets and locked items
 */
public class AdminItemSearchPage
extends InteractiveCustomUIPage<AdminItemSearchPage.SearchData> {
    /**
     * Passed unchanged to every admin page opened from here.
     */
    private final SkillManager skillManager;
    /**
     * Never null after construction; replaced only when an UpdateSearch event brings a different
     * non-null query.
     */
    private String searchQuery;
    /**
     * Fixed at construction; decides whether cards bind SelectId or CopyId and whether the save
     * button is shown.
     */
    private final boolean isSelectionMode;
    /**
     * Not read by this page; only handed on to the editor page opened after a save.
     */
    private final SkillDefinition originalSkill;
    /**
     * The skill whose requirement, trigger, unlock or locked-item entry receives the selection on
     * save.
     */
    private final SkillDefinition draftSkill;
    /**
     * Index into the list chosen by targetField; -1 means no entry yet, resolved at save time to
     * the last entry or a newly added one.
     */
    private final int triggerIndex;
    /**
     * On save, any value other than a REQ_ prefix, UNLOCK_TARGET or LOCKED_ITEM falls through to
     * the trigger branch.
     */
    private final String targetField; // "ALLOW", "DENY", "REQ_ALLOW", "REQ_DENY", "UNLOCK_TARGET" or "LOCKED_ITEM"
    /**
     * A HashSet, so duplicates collapse and lists saved from it follow hash iteration order rather
     * than click order; for UNLOCK_TARGET and LOCKED_ITEM it holds at most one ID.
     */
    private final Set<String> selectedItems = new HashSet<>();

    /**
     * Browse-only constructor: draftSkill and targetField are null, so isSelectionMode is false
     * and nothing is pre-selected.
     */
    public AdminItemSearchPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, String initialQuery) {
        this(playerRef, skillManager, initialQuery, null, null, -1, null);
    }

    public AdminItemSearchPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, String initialQuery,
                               SkillDefinition originalSkill, SkillDefinition draftSkill, int triggerIndex, String targetField) {
        // CanDismiss lets the client close the page; SearchData.CODEC decodes every event sent
        // back from the bindings made in build and buildItemList.
        super(playerRef, CustomPageLifetime.CanDismiss, SearchData.CODEC);
        this.skillManager = skillManager;
        // A null query becomes empty so the isEmpty check in buildItemList and requireNonNull in
        // build both hold.
        this.searchQuery = initialQuery != null ? initialQuery : "";
        this.originalSkill = originalSkill;
        this.draftSkill = draftSkill;
        this.triggerIndex = triggerIndex;
        this.targetField = targetField;
        // Both a draft and a target field are needed; either one alone yields a plain browser.
        this.isSelectionMode = draftSkill != null && targetField != null;
        
        // Pre-select existing items
        if (isSelectionMode) {
            // Both REQ_ALLOW and REQ_DENY read from the requirement at triggerIndex; any other
            // REQ_ value pre-selects nothing.
            if (targetField.startsWith("REQ_")) {
                List<SkillRequirement> reqs = draftSkill.getRequirements();
                // The bounds check makes triggerIndex -1 (an entry not yet created) start with an
                // empty selection.
                if (triggerIndex >= 0 && triggerIndex < reqs.size()) {
                    SkillRequirement req = reqs.get(triggerIndex);
                    if ("REQ_ALLOW".equals(targetField)) {
                        selectedItems.addAll(req.getAllowList());
                    }
                    if ("REQ_DENY".equals(targetField)) {
                        selectedItems.addAll(req.getDenyList());
                    }
                }
            } else if ("ALLOW".equals(targetField) || "DENY".equals(targetField)) {
                List<SkillTrigger> triggers = draftSkill.getTriggers();
                if (triggerIndex >= 0 && triggerIndex < triggers.size()) {
                    SkillTrigger trigger = triggers.get(triggerIndex);
                    if ("ALLOW".equals(targetField)) {
                        selectedItems.addAll(trigger.getAllowList());
                    }
                    if ("DENY".equals(targetField)) {
                        selectedItems.addAll(trigger.getDenyList());
                    }
                }
            } else if ("UNLOCK_TARGET".equals(targetField)) {
                List<com.dalnoria.api.unlock.SkillUnlock> unlocks = draftSkill.getUnlocks();
                if (triggerIndex >= 0 && triggerIndex < unlocks.size()) {
                    com.dalnoria.api.unlock.SkillUnlock unlock = unlocks.get(triggerIndex);
                    // A null or empty target is skipped so no blank ID shows as selected.
                    if (unlock.getTarget() != null && !unlock.getTarget().isEmpty()) {
                        selectedItems.add(unlock.getTarget());
                    }
                }
            } else if ("LOCKED_ITEM".equals(targetField)) {
                List<com.dalnoria.api.LockedItem> items = draftSkill.getLockedItems();
                if (triggerIndex >= 0 && triggerIndex < items.size()) {
                    com.dalnoria.api.LockedItem item = items.get(triggerIndex);
                    // Same single-ID rule as the unlock target above.
                    if (item.getItemId() != null && !item.getItemId().isEmpty()) {
                        selectedItems.add(item.getItemId());
                    }
                }
            }
        }
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The admin shell is appended first so #ContentContainer exists before the search layout
        // is loaded into it.
        builder.append("DalnoRia/admin.ui");
        builder.append("#ContentContainer", "DalnoRia/admin_item_search.ui");

        if (isSelectionMode) {
            // The raw field name is shown, e.g. a REQ_ALLOW selection titles the page "Select Item
            // for REQ_ALLOW".
            builder.set("#PageTitle.Text", "Select Item for " + targetField);
            builder.set("#SaveContainer.Visible", true);
            // Counts pre-selected IDs, e.g. a trigger whose allow list has three IDs opens showing
            // "SAVE (3)".
            builder.set("#SaveSelection.Text", "SAVE (" + selectedItems.size() + ")");
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveSelection", EventData.of("Action", "SaveSelection"), false);
        } else {
            builder.set("#PageTitle.Text", "Item Browser");
            builder.set("#SaveContainer.Visible", false);
        }
        
        // Set initial search value
        builder.set("#SearchInput.Value", java.util.Objects.requireNonNull(this.searchQuery));

        // Navigation
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills", EventData.of("Action", "TabSkills"), false);
        // Each Action string bound here must match a branch in handleDataEvent; an unmatched one
        // is ignored there.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill", EventData.of("Action", "TabAddSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers", EventData.of("Action", "TabPlayers"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo", EventData.of("Action", "TabInfo"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings", EventData.of("Action", "TabSettings"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser", EventData.of("Action", "ItemBrowser"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser", EventData.of("Action", "MobBrowser"), false);

        // Close resets the player's page to Page.None.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "Close"), false);

        // Search on ValueChanged (with @ prefix)
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput", EventData.of("Action", "UpdateSearch").append("@Query", "#SearchInput.Value"), false);

        // The same method that the UpdateSearch and SelectId handlers reuse, so the first render
        // and later refreshes lay out the grid identically.
        buildItemList(builder, eventBuilder);
    }

    /**
     * Rebuilds the grid from searchQuery and selectedItems. An empty query lists up to 500 sorted
     * item keys; otherwise item, model and block IDs are pooled and kept only if they match every
     * term. Cards are laid out six per row and addressed by row and card index.
     */
    private void buildItemList(UICommandBuilder builder, UIEventBuilder eventBuilder) {
        // Required because refreshes send only this list to a page that already shows one; without
        // clearing, new rows would be appended after the old ones.
        builder.clear("#ItemList");

        // Get items from DalnoRia map
        Map<String, Item> allItems = DalnoRia.ITEMS;
        
        // Pairs of ID and tag; the tag is always "ITEM" and only the key is used to build cards.
        List<Map.Entry<String, String>> filtered = new ArrayList<>();
        
        if (!this.searchQuery.isEmpty()) {
            // Collect item, model and block IDs, then keep those matching every search term
            ObjectArrayList<SearchResult> results = new ObjectArrayList<>();

            if (allItems != null) {
                for (Map.Entry<String, Item> entry : allItems.entrySet()) {
                    Item asset = entry.getValue();
                    if (asset != null) {
                        // Every non-null item starts as a candidate; the term loop below removes
                        // those that fail.
                        results.add(new SearchResult(entry.getKey(), MatchResult.EXACT));
                    }
                }
            }
            
            // Model IDs join the pool only when a query is present.
            Map<String, ModelAsset> allMobs = DalnoRia.MODELS;
            if (allMobs != null) {
                for (String mobId : allMobs.keySet()) {
                    results.add(new SearchResult(mobId, MatchResult.EXACT));
                }
            }

            // Block IDs come from the global BlockType asset map rather than from DalnoRia.
            Map<String, BlockType> allBlocks = BlockType.getAssetMap().getAssetMap();
            if (allBlocks != null) {
                for (String blockId : allBlocks.keySet()) {
                    results.add(new SearchResult(blockId, MatchResult.EXACT));
                }
            }

            // Terms are split on single spaces and applied one after another, so a result must
            // contain every term; e.g. "iron  ore" yields an empty middle term, which every string
            // contains, so it filters nothing.
            String[] terms = this.searchQuery.split(" ");
            for (int termIndex = 0; termIndex < terms.length; ++termIndex) {
                String term = terms[termIndex].toLowerCase(Locale.ENGLISH);
                // Walking backwards lets remove(resultIndex) shift only entries already checked
                // for this term.
                for (int resultIndex = results.size() - 1; resultIndex >= 0; --resultIndex) {
                    SearchResult result = results.get(resultIndex);
                    // Only IDs found in DalnoRia.ITEMS are also matched by translated name; model
                    // and block IDs match on the ID text alone.
                    Item item = allItems != null ? allItems.get(result.name) : null;
                    MatchResult match = MatchResult.NONE;
                    
                    if (item != null) {
                        try {
                            // Looks up the display name in the player's language; e.g. term
                            // "sword" keeps an item whose translated name contains "Sword" even if
                            // its ID does not.
                            String message = I18nModule.get().getMessage(this.playerRef.getLanguage(), item.getTranslationKey());
                            if (message != null && message.toLowerCase(Locale.ENGLISH).contains(term)) {
                                match = MatchResult.EXACT;
                            } else if (result.name.toLowerCase(Locale.ENGLISH).contains(term)) {
                                match = MatchResult.EXACT;
                            }
                        } catch (Exception e) {
                            // Any exception from the translation lookup falls back to matching the
                            // ID.
                            if (result.name.toLowerCase(Locale.ENGLISH).contains(term)) {
                                match = MatchResult.EXACT;
                            }
                        }
                    } else {
                        if (result.name.toLowerCase(Locale.ENGLISH).contains(term)) {
                            match = MatchResult.EXACT;
                        }
                    }

                    // An entry failing the current term is dropped, so after the last term only
                    // IDs matching all terms remain.
                    if (match == MatchResult.NONE) {
                        results.remove(resultIndex);
                    } else if (match.compareTo(result.match) < 0) {
                        result.match = match;
                    }
                }
            }

            // Orders by match descending, then by name ascending; since every kept entry holds
            // EXACT, the list ends up in name order.
            results.sort(SearchResult.COMPARATOR);
            
            // Limit results
            int limit = 500;
            int count = 0;
            for (SearchResult result : results) {
                if (count >= limit) break;
                filtered.add(new java.util.AbstractMap.SimpleEntry<>(result.name, "ITEM"));
                count++;
            }

        } else {
            // Default simple list
            if (allItems != null) {
                // With no query only item keys are shown, in natural string order, first 500.
                allItems.keySet().stream()
                    .sorted()
                    .limit(500)
                    .forEach(itemId -> filtered.add(new java.util.AbstractMap.SimpleEntry<>(itemId, "ITEM")));
            }
        }

        // Build grid dynamically
        int rowIndex = 0;
        // Together with rowIndex this locates each card; e.g. the eighth result (index 7) lands at
        // "#ItemList[1][1]".
        int cardsInCurrentRow = 0;
        
        for (Map.Entry<String, String> entry : filtered) {
            String id = entry.getKey();
            
            // Create new row if needed
            if (cardsInCurrentRow == 0) {
                // A new row group starts whenever the counter is back at 0; because the list was
                // cleared, the row's child index equals rowIndex.
                builder.appendInline("#ItemList", "Group { LayoutMode: Left; Anchor: (Height: 140); FlexWeight: 1; }");
            }
            
            String rowSelector = "#ItemList[" + rowIndex + "]";
            String cardSelector = rowSelector + "[" + cardsInCurrentRow + "]";
            
            // The entry template appended to the row becomes its child at index cardsInCurrentRow,
            // which cardSelector addresses.
            builder.append(rowSelector, "DalnoRia/admin_item_grid_entry.ui");
            
            // Set item name
            String displayName = id;
            // Selected IDs get a "§a" prefix and a "(Selected)" suffix in the label only; the icon
            // and event still use the raw ID.
            if (selectedItems.contains(id)) {
                displayName = "§a" + id + " (Selected)";
            }
            builder.set(cardSelector + " #ItemName.Text", java.util.Objects.requireNonNull(displayName));
            // Model and block IDs from a search are also passed here as the icon's item ID.
            builder.set(cardSelector + " #ItemIcon.ItemId", java.util.Objects.requireNonNull(id));
            
            // Add event binding to the ENTIRE card button
            if (isSelectionMode) {
                // The ID travels under the "ItemId" key, which SearchData.CODEC decodes into
                // itemId.
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, 
                    cardSelector + " #CardButton", 
                    EventData.of("Action", "SelectId").append("ItemId", id), false);
            } else {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, 
                    cardSelector + " #CardButton", 
                    EventData.of("Action", "CopyId").append("ItemId", id), false);
            }
            
            cardsInCurrentRow++;
            
            // Move to next row after 6 cards
            if (cardsInCurrentRow >= 6) {
                cardsInCurrentRow = 0;
                rowIndex++;
            }
        }
    }

    /**
     * Holds one candidate ID during a search; match is mutable so the term loop can update it in
     * place.
     */
    private static class SearchResult {
        /**
         * reversed() applies to the match key only; ties are then broken by ascending name.
         */
        public static final Comparator<SearchResult> COMPARATOR = Comparator.comparing((SearchResult o) -> o.match).reversed().thenComparing((SearchResult o) -> o.name);
        public final String name;
        public MatchResult match;
        
        public SearchResult(String name, MatchResult match) { 
            this.name = name; 
            this.match = match; 
        }
    }

    /**
     * Runs after the superclass handler, needs both the Player and PlayerRef components (an event
     * is dropped if either is missing), and then tests actions in order, with most branches
     * returning once handled.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull SearchData data) {
        super.handleDataEvent(ref, store, data);
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;

        if ("Close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        // Tab actions open fresh pages; selections not yet saved stay in this page and are not
        // written to the draft.
        if ("TabSkills".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillsPage(playerRef, skillManager, "Skills"));
            return;
        }
        if ("TabAddSkill".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSkillEditorPage(playerRef, skillManager, null));
            return;
        }
        if ("TabPlayers".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminPlayersPage(playerRef, skillManager));
            return;
        }
        if ("TabInfo".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminInfoPage(playerRef, skillManager));
            return;
        }
        if ("TabSettings".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminSettingsPage(playerRef, skillManager));
            return;
        }
        if ("ItemBrowser".equals(data.action)) {
            // Always opens a new browse-mode page with an empty query, even from selection mode.
            player.getPageManager().openCustomPage(ref, store, new AdminItemSearchPage(playerRef, skillManager, ""));
            return;
        }
        if ("MobBrowser".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminMobSearchPage(playerRef, skillManager, ""));
            return;
        }
        if ("UpdateSearch".equals(data.action)) {
            // A repeated or null query is ignored, so no rebuild is sent for it.
            if (data.query != null && !data.query.equals(this.searchQuery)) {
                this.searchQuery = data.query;
                
                UICommandBuilder builder = new UICommandBuilder();
                UIEventBuilder eventBuilder = new UIEventBuilder();
                buildItemList(builder, eventBuilder);
                // Only the rebuilt list and its bindings are sent; the rest of the page stays as
                // built.
                sendUpdate(builder, eventBuilder, false);
            }
            return;
        }
        
        if ("CopyId".equals(data.action) && data.itemId != null) {
            // Echoes the clicked ID to the player as a raw chat message.
            player.sendMessage(Message.raw("Item ID: " + data.itemId));
        }
        
        if ("SelectId".equals(data.action) && isSelectionMode) {
            String id = data.itemId;
            if (id != null) {
                // Clicking a selected card deselects it; clicking another adds it.
                if (selectedItems.contains(id)) {
                    selectedItems.remove(id);
                } else {
                    // Unlock targets and locked items take a single selection
                    if ("UNLOCK_TARGET".equals(targetField) || "LOCKED_ITEM".equals(targetField)) {
                        // For single-target fields, a new pick replaces the previous one, keeping
                        // at most one ID in the set.
                        selectedItems.clear();
                    }
                    selectedItems.add(id);
                }
                
                // Refresh UI to show selection
                UICommandBuilder builder = new UICommandBuilder();
                UIEventBuilder eventBuilder = new UIEventBuilder();
                
                // Update SAVE button text
                builder.set("#SaveSelection.Text", "SAVE (" + selectedItems.size() + ")");
                
                buildItemList(builder, eventBuilder);
                sendUpdate(builder, eventBuilder, false);
            }
            return;
        }
        
        if ("SaveSelection".equals(data.action) && isSelectionMode) {
            // Each branch resolves the index, writes the selection if the index is in range, then
            // opens that entry's editor with the resolved index.
            if (targetField.startsWith("REQ_")) {
                List<SkillRequirement> reqs = draftSkill.getRequirements();
                int actualIndex = this.triggerIndex;
                // -1 resolves to the last existing requirement, e.g. three requirements give index
                // 2; with none, a NONE requirement is added and index 0 is used.
                if (actualIndex == -1) {
                    if (!reqs.isEmpty()) {
                        actualIndex = reqs.size() - 1;
                    } else {
                        actualIndex = 0;
                        draftSkill.addRequirement(new SkillRequirement(RequirementType.NONE));
                    }
                }

                if (actualIndex >= 0 && actualIndex < reqs.size()) {
                    SkillRequirement req = reqs.get(actualIndex);
                    if ("REQ_ALLOW".equals(targetField)) {
                        // Copies the set into a new list, so later toggles on this page do not
                        // change the saved list.
                        req.setAllowList(new ArrayList<>(selectedItems));
                    } else if ("REQ_DENY".equals(targetField)) {
                        req.setDenyList(new ArrayList<>(selectedItems));
                    }
                }
                // The editor opens with the resolved index even when the bounds check skipped the
                // write.
                player.getPageManager().openCustomPage(ref, store, new AdminRequirementEditorPage(playerRef, skillManager, originalSkill, draftSkill, actualIndex));
                return;
            } else if ("UNLOCK_TARGET".equals(targetField)) {
                List<com.dalnoria.api.unlock.SkillUnlock> unlocks = draftSkill.getUnlocks();
                int actualIndex = this.triggerIndex;
                if (actualIndex == -1) {
                    if (!unlocks.isEmpty()) {
                        actualIndex = unlocks.size() - 1;
                    } else {
                        actualIndex = 0;
                        draftSkill.addUnlock(new com.dalnoria.api.unlock.SkillUnlock());
                    }
                }

                if (actualIndex >= 0 && actualIndex < unlocks.size()) {
                    com.dalnoria.api.unlock.SkillUnlock unlock = unlocks.get(actualIndex);
                    // An empty selection leaves the existing target unchanged.
                    if (!selectedItems.isEmpty()) {
                        unlock.setTarget(selectedItems.iterator().next());
                    }
                }
                player.getPageManager().openCustomPage(ref, store, new AdminUnlockEditorPage(playerRef, skillManager, originalSkill, draftSkill, actualIndex));
                return;
            } else if ("LOCKED_ITEM".equals(targetField)) {
                List<com.dalnoria.api.LockedItem> items = draftSkill.getLockedItems();
                int actualIndex = this.triggerIndex;
                if (actualIndex == -1) {
                    if (!items.isEmpty()) {
                        actualIndex = items.size() - 1;
                    } else {
                        actualIndex = 0;
                        // An empty locked-item list gets a placeholder "new_item" at level 1,
                        // which the selection below then replaces.
                        draftSkill.addLockedItem("new_item", 1);
                    }
                }

                if (actualIndex >= 0 && actualIndex < items.size()) {
                    com.dalnoria.api.LockedItem item = items.get(actualIndex);
                    if (!selectedItems.isEmpty()) {
                        // The entry is replaced with a new LockedItem carrying the chosen ID and
                        // the old entry's level.
                        com.dalnoria.api.LockedItem newItem = new com.dalnoria.api.LockedItem(selectedItems.iterator().next(), item.getLevel());
                        items.set(actualIndex, newItem);
                    }
                }
                player.getPageManager().openCustomPage(ref, store, new AdminLockedItemEditorPage(playerRef, skillManager, originalSkill, draftSkill, actualIndex));
                return;
            }

            // Reached for ALLOW, DENY and any other non-REQ target field; only ALLOW and DENY
            // write a list.
            SkillTrigger trigger = null;
            List<SkillTrigger> triggers = draftSkill.getTriggers();
            int actualIndex = this.triggerIndex;
            if (actualIndex == -1) {
                if (!triggers.isEmpty()) {
                    actualIndex = triggers.size() - 1;
                } else {
                    actualIndex = 0;
                    // With no triggers yet, a BLOCK_BREAK trigger is added to hold the selection
                    // at index 0.
                    draftSkill.addTrigger(new SkillTrigger(com.dalnoria.api.TriggerType.BLOCK_BREAK));
                }
            }

            if (actualIndex >= 0 && actualIndex < triggers.size()) {
                trigger = triggers.get(actualIndex);
                if ("ALLOW".equals(targetField)) {
                    trigger.setAllowList(new ArrayList<>(selectedItems));
                } else if ("DENY".equals(targetField)) {
                    trigger.setDenyList(new ArrayList<>(selectedItems));
                }
            }
            player.getPageManager().openCustomPage(ref, store, new AdminTriggerEditorPage(playerRef, skillManager, originalSkill, draftSkill, actualIndex));
            return;
        }
    }

    /**
     * One decoded UI event; keys absent from an event leave their fields null, which the handler
     * checks before use.
     */
    public static class SearchData {
        public String action;
        public String query;
        public String itemId;

        @Nonnull
        public static final BuilderCodec<SearchData> CODEC = BuilderCodec.builder(SearchData.class, SearchData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("@Query", Codec.STRING), (d, v) -> d.query = v, d -> d.query)
            .addField(new KeyedCodec<>("ItemId", Codec.STRING), (d, v) -> d.itemId = v, d -> d.itemId)
            .build();
    }
}
