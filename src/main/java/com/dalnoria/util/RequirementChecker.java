package com.dalnoria.util;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.dalnoria.api.RequirementType;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillRequirement;

import java.util.ArrayList;
import java.util.List;

/**
 * Only ITEM_IN_HAND is evaluated in detail. NONE and every other type pass.
 */
public class RequirementChecker {

    public static boolean checkRequirements(Player player, SkillDefinition skill, String contextItemId) {
        // A null player or skill fails outright instead of being treated as having no
        // requirements.
        if (player == null || skill == null) return false;

        // Every requirement must pass, and the first failure stops the check. A skill with an
        // empty list passes.
        for (SkillRequirement req : skill.getRequirements()) {
            if (!checkRequirement(player, req, contextItemId)) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkRequirements(Player player, SkillDefinition skill) {
        // With an empty context id, the held items are read from the inventory.
        return checkRequirements(player, skill, "");
    }

    private static boolean checkRequirement(Player player, SkillRequirement req, String contextItemId) {
        // nothing needed, always pass
        if (req.getType() == RequirementType.NONE) return true;

        // check: does player have the right item in their hand?
        if (req.getType() == RequirementType.ITEM_IN_HAND) {

                List<String> itemsToCheck = new ArrayList<>();
                
                // A usable context id replaces the inventory lookup entirely. "unknown" counts as
                // no context. Ids are lowercased for matching.
                if (contextItemId != null && !contextItemId.isEmpty() && !contextItemId.equalsIgnoreCase("unknown")) {
                    itemsToCheck.add(contextItemId.toLowerCase());
                }
                
                // otherwise get the item they're holding
                else if (player != null) {
                    try {
                        // get the players inventory
                        Inventory inventory = player.getInventory();
                        if (inventory != null) {
                        // get which slot theyre holding
                        byte activeSlot = inventory.getActiveHotbarSlot();
                            // Slot values outside 0-8 skip the hotbar, but the utility item below
                            // is still checked.
                            if (activeSlot >= 0 && activeSlot <= 8) {
                            // get the hotbar container
                            ItemContainer hotbar = inventory.getHotbar();
                                if (hotbar != null) {
                        // cast to short for getItemStack
                        ItemStack heldStack = hotbar.getItemStack((short) activeSlot);
                                    if (heldStack != null) {
                                        Item item = heldStack.getItem();
                                        if (item != null) {
                                itemsToCheck.add(item.getId().toLowerCase());
                                        }
                                    }
                                }
                            }
                            

                            // offhand / utility slot
                            ItemStack offhandStack = inventory.getUtilityItem();
                            if (offhandStack != null) {
                                Item item = offhandStack.getItem();
                                if (item != null) {
                                    itemsToCheck.add(item.getId().toLowerCase());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure here is logged. Ids collected before the failure are still
                        // tested.
                        System.out.println("Error getting held items: " + e.getMessage());
                    }
                }

            // fallback to empty if we couldnt get anything
            if (itemsToCheck.isEmpty()) {
                // With nothing held, the empty id is tested. It passes when there is no allow
                // list.
                itemsToCheck.add("");
            }

            // see if any of the items match our allow and deny lists
            for (String itemId : itemsToCheck) {
                boolean pass = true;

                // check the allow list - item has to be IN the allow list
                if (req.getAllowList() != null && !req.getAllowList().isEmpty()) {
                    if (!matchesList(itemId, req.getAllowList())) {
                        pass = false;
                    }
                }

                // check the deny list - item CANT be in the deny list
                if (pass && req.getDenyList() != null && !req.getDenyList().isEmpty()) {
                    if (matchesDeniedList(itemId, req.getDenyList())) {
                        pass = false;
                    }
                }
                
                // if we found an item that passes, we're good
                if (pass) return true;
            }
            
            return false;
        }

        // Requirement types other than NONE and ITEM_IN_HAND are not checked here.
        return true;
    }

    // check if an item matches any item in the list
    // uses contains so "diamond_sword" matches "hytale:diamond_sword"
    private static boolean matchesList(String actual, List<String> requiredList) {
        if (requiredList == null || requiredList.isEmpty()) return true;

            for (String req : requiredList) {
                // The caller has already lowercased actual, so only the entry is lowercased here.
                // An empty entry matches every item.
                if (actual.contains(req.toLowerCase())) return true;
            }
            return false;
    }

    // check if an item is in the denied list
    // uses contains so "diamond_sword" matches "hytale:diamond_sword"
    private static boolean matchesDeniedList(String actual, List<String> deniedList) {
        if (deniedList == null || deniedList.isEmpty()) return false;

            for (String denied : deniedList) {
                // Substring matching means a short entry denies every id that contains it.
                if (actual.contains(denied.toLowerCase())) return true;
            }
            return false;
    }
}
