// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.UiScreen;

/** A player's custom HUD, and the client's copy of it. */
public class HudManager {
    private final String owner;
    private CustomUIHud customHud;
    private UiScreen screen;

    public HudManager(String owner) {
        this.owner = owner;
    }

    /** Replaces the player's custom HUD and shows it. */
    public void setCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        if (customHud != null) customHud.manager = null;
        customHud = hud;
        screen = null;
        if (hud != null) {
            hud.manager = this;
            hud.show();
        }
    }

    void show(CustomUIHud hud, UICommandBuilder commands) {
        screen = new UiScreen(owner, "hud");
        screen.apply(commands, null, true);
    }

    void update(CustomUIHud hud, UICommandBuilder commands) {
        if (hud == customHud && screen != null) screen.apply(commands, null, false);
    }

    public CustomUIHud getCustomHud() {
        return customHud;
    }

    public UiScreen getScreen() {
        return screen;
    }
}
