// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A custom HUD overlay: build() makes it, show() sends it, update() patches it. */
public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    HudManager manager;

    protected CustomUIHud(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    protected abstract void build(UICommandBuilder commandBuilder);

    public void show() {
        UICommandBuilder commands = new UICommandBuilder();
        build(commands);
        if (manager != null) manager.show(this, commands);
    }

    public void update(boolean clear, UICommandBuilder commandBuilder) {
        if (manager != null) manager.update(this, commandBuilder);
    }
}
