// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.io;

/** A player's connection. The stand-in has no network; it names the player it belongs to. */
public class PacketHandler {
    private final String playerName;

    public PacketHandler(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }
}
