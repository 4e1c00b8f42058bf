// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/** Runs for every matching entity on each tick. */
public abstract class EntityTickingSystem<ECS> implements ISystem<ECS> {
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS> chunk, Store<ECS> store,
                              CommandBuffer<ECS> commandBuffer);

    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        return false;
    }
}
