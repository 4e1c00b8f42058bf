/*
 * Keeps one experience-bar HUD per player UUID in a static concurrent map shared by all callers.
 * registerHud builds and attaches a HUD. updatePlayerHud refreshes it after data changes, and
 * removePlayerHud forgets it.
 */
package com.dalnoria.manager;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.dalnoria.hud.ExperienceBarHud;
import com.dalnoria.hud.HudHelper;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HudManager {
    private static final ConcurrentHashMap<UUID, ExperienceBarHud> activeHuds = new ConcurrentHashMap<>();

    public static void registerHud(Player player, PlayerRef playerRef, SkillManager skillManager) {
        ExperienceBarHud hud = new ExperienceBarHud(playerRef, skillManager);
        // A second registration for the same UUID replaces the earlier HUD in the map.
        activeHuds.put(playerRef.getUuid(), hud);
        HudHelper.setCustomHud(player, playerRef, hud);
    }

    public static void updatePlayerHud(UUID playerUuid) {
        ExperienceBarHud hud = activeHuds.get(playerUuid);
        // Players without a registered HUD are ignored silently.
        if (hud != null) {
            hud.updateStatus();
        }
    }

    public static void removePlayerHud(UUID playerUuid) {
        activeHuds.remove(playerUuid);
    }

    public static ExperienceBarHud getHud(UUID playerUuid) {
        return activeHuds.get(playerUuid);
    }
}
