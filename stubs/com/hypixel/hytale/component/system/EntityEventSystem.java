// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

/** Handles one ECS event type for each matching entity it is fired on. */
public abstract class EntityEventSystem<ECS, EventType> implements ISystem<ECS> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store,
                                CommandBuffer<ECS> commandBuffer, EventType event);
}
