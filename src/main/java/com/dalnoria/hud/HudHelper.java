/*
 * Static helpers with no state: init only logs a ready message, and setCustomHud passes a
 * SimpleHud for the given PlayerRef to that player's HUD manager.
 */
package com.dalnoria.hud;

import com.dalnoria.DalnoRia;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.logging.Level;

/**
 * Shows custom HUDs through the server's HUD manager.
 */
public class HudHelper {

    public static void init() {
        DalnoRia.LOGGER.at(Level.INFO).log("HUD helper ready.");
    }

    public static void setCustomHud(Player player, PlayerRef playerRef, SimpleHud hud) {
        player.getHudManager().setCustomHud(playerRef, hud);
    }
}
