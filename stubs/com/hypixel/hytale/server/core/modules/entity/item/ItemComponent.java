// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;

import java.util.List;

public class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>(ItemComponent.class);

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }

    private final ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** One item entity per stack, at the position, ready to be added to the store. */
    @SuppressWarnings("unchecked")
    public static Holder<EntityStore>[] generateItemDrops(Store<EntityStore> store, List<ItemStack> drops,
                                                          Vector3d position, Vector3f rotation) {
        Holder<EntityStore>[] holders = new Holder[drops.size()];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = new Holder<EntityStore>()
                    .addComponent(TYPE, new ItemComponent(drops.get(i)))
                    .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position.x, position.y, position.z)))
                    .addComponent(Velocity.getComponentType(), new Velocity());
        }
        return holders;
    }
}
