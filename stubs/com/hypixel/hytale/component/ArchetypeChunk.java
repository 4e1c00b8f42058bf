// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

import java.util.HashSet;
import java.util.List;

/** Entities handed to a system together; the stand-in hands them one at a time. */
public class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    public Archetype<ECS> getArchetype() {
        return new Archetype<>(new HashSet<>(refs.get(0).components.keySet()));
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        return (T) refs.get(index).components.get(type);
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }

    public int size() {
        return refs.size();
    }
}
