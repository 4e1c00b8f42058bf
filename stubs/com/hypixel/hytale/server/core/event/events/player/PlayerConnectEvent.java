// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerConnectEvent {
    private final Holder<EntityStore> holder;
    private final PlayerRef playerRef;

    public PlayerConnectEvent(Holder<EntityStore> holder, PlayerRef playerRef) {
        this.holder = holder;
        this.playerRef = playerRef;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
