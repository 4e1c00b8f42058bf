// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

public class DamageCause {
    private final String id;

    public DamageCause(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
