// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** Components of one entity, detached from (or a view of) a store. */
public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components;

    public Holder() {
        this(new LinkedHashMap<>());
    }

    Holder(Map<ComponentType<ECS, ?>, Object> components) {
        this.components = components;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) {
        return (T) components.get(type);
    }

    public <T> Holder<ECS> addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
        return this;
    }
}
