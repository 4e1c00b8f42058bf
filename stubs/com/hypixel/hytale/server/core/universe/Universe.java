// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The online players and the one world of the stand-in. */
public class Universe {
    private static Universe instance = new Universe();

    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private final World world = new World("default");

    public static Universe get() {
        return instance;
    }

    /** A fresh universe for a new server start. */
    public static void reset() {
        instance.world.shutdown();
        instance = new Universe();
    }

    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public Collection<PlayerRef> getPlayers() {
        return players.values();
    }

    public void addPlayer(PlayerRef playerRef) {
        players.put(playerRef.getUuid(), playerRef);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }

    public World getWorld() {
        return world;
    }
}
