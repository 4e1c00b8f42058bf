// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Handle to one entity of a store; the entity's components live here. */
public class Ref<ECS> {
    private final Store<ECS> store;
    final Map<ComponentType<ECS, ?>, Object> components = new ConcurrentHashMap<>();
    volatile boolean valid = true;

    Ref(Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<ECS> getStore() {
        return store;
    }
}
