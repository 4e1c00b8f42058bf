// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerChatEvent {
    private final PlayerRef sender;
    private final String content;

    public PlayerChatEvent(PlayerRef sender, String content) {
        this.sender = sender;
        this.content = content;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }
}
