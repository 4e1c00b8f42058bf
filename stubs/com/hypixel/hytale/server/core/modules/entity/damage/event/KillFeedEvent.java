// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage.event;

import com.hypixel.hytale.server.core.modules.entity.damage.Damage;

public class KillFeedEvent {
    /** The kill-feed line of the entity that died, fired on that entity. */
    public static class DecedentMessage {
        private final Damage damage;

        public DecedentMessage(Damage damage) {
            this.damage = damage;
        }

        public Damage getDamage() {
            return damage;
        }
    }
}
