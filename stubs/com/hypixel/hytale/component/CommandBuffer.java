// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

/** Structural changes queued while a system runs, applied after it. */
public class CommandBuffer<ECS> {
    private final Store<ECS> store;
    private final List<Runnable> queued = new ArrayList<>();

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public void addEntities(Holder<ECS>[] holders, AddReason reason) {
        for (Holder<ECS> holder : holders) {
            queued.add(() -> store.addEntity(holder, reason));
        }
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        queued.add(() -> store.putComponent(ref, type, component));
    }

    public void apply() {
        while (!queued.isEmpty()) {
            List<Runnable> now = new ArrayList<>(queued);
            queued.clear();
            now.forEach(Runnable::run);
        }
    }
}
