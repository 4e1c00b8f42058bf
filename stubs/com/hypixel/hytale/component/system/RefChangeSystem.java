// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

/** Runs when a component of one type is added to a matching entity. */
public abstract class RefChangeSystem<ECS, T> implements ISystem<ECS> {
    public abstract ComponentType<ECS, T> componentType();

    public abstract void onComponentAdded(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
