// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** Common supertype of every system a store runs. */
public interface ISystem<ECS> {
    Query<ECS> getQuery();

    default Set<Dependency<ECS>> getDependencies() {
        return Set.of();
    }

    default SystemGroup<ECS> getGroup() {
        return null;
    }
}
