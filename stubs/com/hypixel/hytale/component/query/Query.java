// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

/** Selects the entities a system runs on. */
public interface Query<ECS> {
    static <ECS> Query<ECS> any() {
        return Archetype.empty();
    }

    boolean test(Archetype<ECS> archetype);
}
