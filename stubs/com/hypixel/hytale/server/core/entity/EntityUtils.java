// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;

public class EntityUtils {
    /** The components of the entity at that index of the chunk. */
    public static <ECS> Holder<ECS> toHolder(int index, ArchetypeChunk<ECS> chunk) {
        Ref<ECS> ref = chunk.getReferenceTo(index);
        return ref.getStore().holderOf(ref);
    }
}
