// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

/** Damage dealt to the entity it is fired on. */
public class Damage extends CancellableEcsEvent {
    public static final MetaKey<Boolean> BLOCKED = new MetaKey<>("blocked");

    private final Source source;
    private final DamageCause cause;
    private float amount;
    private final Map<MetaKey<?>, Object> meta = new HashMap<>();

    public Damage(Source source, DamageCause cause, float amount) {
        this.source = source;
        this.cause = cause;
        this.amount = amount;
    }

    public Source getSource() {
        return source;
    }

    public DamageCause getCause() {
        return cause;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public Object getMetaObject(MetaKey<?> key) {
        return meta.get(key);
    }

    public <T> void putMetaObject(MetaKey<T> key, T value) {
        meta.put(key, value);
    }

    /** Who or what dealt the damage. */
    public interface Source {
    }

    /** Dealt by an entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    /** Dealt by a projectile an entity shot. */
    public static class ProjectileSource extends EntitySource {
        private final Ref<EntityStore> projectile;

        public ProjectileSource(Ref<EntityStore> shooter, Ref<EntityStore> projectile) {
            super(shooter);
            this.projectile = projectile;
        }

        public Ref<EntityStore> getProjectile() {
            return projectile;
        }
    }

    /** A key of extra information on a damage. */
    public static final class MetaKey<T> {
        private final String name;

        public MetaKey(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
