// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** The set of component types an entity has; as a query it matches entities having all of them. */
public class Archetype<ECS> implements Query<ECS> {
    private final Set<ComponentType<ECS, ?>> types;

    public Archetype(Set<ComponentType<ECS, ?>> types) {
        this.types = Set.copyOf(types);
    }

    public static <ECS> Archetype<ECS> empty() {
        return new Archetype<>(Set.of());
    }

    @SafeVarargs
    public static <ECS> Archetype<ECS> of(ComponentType<ECS, ?>... types) {
        return new Archetype<>(Set.of(types));
    }

    public boolean contains(ComponentType<ECS, ?> type) {
        return types.contains(type);
    }

    @Override
    public boolean test(Archetype<ECS> archetype) {
        return archetype.types.containsAll(types);
    }
}
