// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerChatEvent {
    private final PlayerRef sender;

    public PlayerChatEvent(PlayerRef sender) {
        this.sender = sender;
    }

    public PlayerRef getSender() {
        return sender;
    }
}
