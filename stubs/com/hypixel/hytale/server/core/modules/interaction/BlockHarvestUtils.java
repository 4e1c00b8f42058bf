// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import standin.Assets;

import java.util.ArrayList;
import java.util.List;

public class BlockHarvestUtils {
    /** The item itself when one is named, else every entry of the drop list. */
    public static List<ItemStack> getDrops(BlockType blockType, int quantity, String itemId, String dropListId) {
        List<ItemStack> drops = new ArrayList<>();
        if (itemId != null) {
            drops.add(new ItemStack(itemId, Math.max(1, quantity)));
        } else if (dropListId != null) {
            drops.addAll(Assets.dropList(dropListId));
        }
        return drops;
    }
}
