// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** What breaking or harvesting a block drops. */
public class BlockGathering {
    private final Breaking breaking;
    private final Harvest harvest;

    public BlockGathering(Breaking breaking, Harvest harvest) {
        this.breaking = breaking;
        this.harvest = harvest;
    }

    public Breaking getBreaking() {
        return breaking;
    }

    public Harvest getHarvest() {
        return harvest;
    }

    public record Breaking(String itemId, String dropListId, int quantity) {
        public String getItemId() {
            return itemId;
        }

        public String getDropListId() {
            return dropListId;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    public record Harvest(String itemId, String dropListId) {
        public String getItemId() {
            return itemId;
        }

        public String getDropListId() {
            return dropListId;
        }
    }
}
