/*
 * Each tick, pulls dropped item entities toward a player within 6 units who has the
 * MAGNETIC_PICKUP mechanic. Only entities that have both an ItemComponent and a TransformComponent
 * are moved, and only players whose ref belongs to the same store are considered. The first
 * qualifying player in the universe's player order is chosen, which is not necessarily the nearest
 * one. If the item has a Velocity component, its velocity is eased toward 8 units per second aimed
 * at that player; otherwise its position is stepped directly.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.manager.SkillManager;

import javax.annotation.Nonnull;

public class MagneticPickupSystem extends EntityTickingSystem<EntityStore> {

    private final SkillManager skillManager;

    public MagneticPickupSystem(SkillManager skillManager) {
        this.skillManager = skillManager;
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, archetypeChunk);
        ItemComponent itemComp = holder.getComponent(ItemComponent.getComponentType());
        TransformComponent itemTransform = holder.getComponent(TransformComponent.getComponentType());
        Velocity velocity = holder.getComponent(Velocity.getComponentType());

        // The query matches every entity, so this check is what limits the system to item
        // entities; Velocity stays optional.
        if (itemComp == null || itemTransform == null) return;

        Vector3d itemPos = itemTransform.getPosition();

        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (playerRef == null || !playerRef.isValid()) continue;
            Ref<EntityStore> ref = playerRef.getReference();
            // The player's transform is read from this same store, so players whose ref belongs to
            // another store are skipped.
            if (ref == null || ref.getStore() != store) continue;

            TransformComponent playerTransform = store.getComponent(ref, TransformComponent.getComponentType());
            if (playerTransform == null) continue;

            Vector3d playerPos = playerTransform.getPosition();

            double dx = playerPos.x - itemPos.x;
            double dy = playerPos.y - itemPos.y;
            double dz = playerPos.z - itemPos.z;
            double distSq = dx*dx + dy*dy + dz*dz;

            // Squared distances are compared to avoid a square root: 36 is 6², so a player 5 units
            // away (distSq 25) qualifies and one 7 units away (distSq 49) does not.
            if (distSq > 36.0) continue; // Range 6.0

            // Check Skill Mechanic
            boolean hasMagnet = skillManager.hasMechanic(playerRef.getUuid(), "MAGNETIC_PICKUP");
            if (!hasMagnet) continue;

            // Move item towards player
            double dist = Math.sqrt(distSq);
            // Clamping the distance keeps the direction finite when the item sits on the player's
            // position, where dx, dy and dz are all near 0.
            if (dist < 0.1) dist = 0.1;

            double speed = 8.0;

            double dirX = dx / dist;
            double dirY = dy / dist;
            double dirZ = dz / dist;

            if (velocity != null) {
                // Lerp current velocity towards desired velocity
                double currentVelX = velocity.getX();
                double currentVelY = velocity.getY();
                double currentVelZ = velocity.getZ();

                double targetVelX = dirX * speed;
                double targetVelY = dirY * speed;
                double targetVelZ = dirZ * speed;

                // The factor dt × 5 is capped at 1. At dt = 0.05 it is 0.25, so a velocity x of 0
                // heading toward a target of 8 becomes 2 in one tick. With dt of 0.2 or more, the
                // velocity snaps straight to the target.
                double lerpFactor = dt * 5.0;
                if (lerpFactor > 1.0) lerpFactor = 1.0;

                double newVelX = currentVelX + (targetVelX - currentVelX) * lerpFactor;
                double newVelY = currentVelY + (targetVelY - currentVelY) * lerpFactor;
                double newVelZ = currentVelZ + (targetVelZ - currentVelZ) * lerpFactor;

                velocity.set(newVelX, newVelY, newVelZ);
            } else {
                // Fallback
                double moveDist = speed * dt;
                itemTransform.setPosition(new Vector3d(
                        itemPos.x + dirX * moveDist,
                        itemPos.y + dirY * moveDist,
                        itemPos.z + dirZ * moveDist
                ));
            }

            // Stopping here means only one player attracts the item each tick.
            break;
        }
    }
}
