// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The entity store of a world: entities, their components and the systems run on them. */
public class Store<ECS> {
    private final ECS externalData;
    private final List<Ref<ECS>> entities = new CopyOnWriteArrayList<>();
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();

    public Store(ECS externalData) {
        this.externalData = externalData;
    }

    public ECS getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return (T) ref.components.get(type);
    }

    public void registerSystem(ISystem<ECS> system) {
        systems.add(system);
    }

    public List<Ref<ECS>> getEntities() {
        return entities;
    }

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this);
        ref.components.putAll(holder.components);
        entities.add(ref);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        ref.valid = false;
        entities.remove(ref);
    }

    /** A live view of the entity's components. */
    public Holder<ECS> holderOf(Ref<ECS> ref) {
        return new Holder<>(ref.components);
    }

    /** Adds or replaces a component; systems watching that type run when it is new. */
    @SuppressWarnings("unchecked")
    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        boolean added = ref.components.put(type, component) == null;
        // Replacing an existing component returns here without running any system, unlike the
        // server's RefChangeSystem, which also has a callback for a component being set over an
        // old one.
        if (!added) return;
        for (ISystem<ECS> system : ordered(systems)) {
            if (system instanceof RefChangeSystem<?, ?> rc && rc.componentType() == type && matches(system, ref)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                ((RefChangeSystem<ECS, T>) rc).onComponentAdded(ref, component, this, buffer);
                buffer.apply();
            }
        }
    }

    public <T> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        // Removal runs no system in this stub, unlike the server, where a RefChangeSystem watching
        // this type is told of the removed component.
        ref.components.remove(type);
    }

    /** Hands an ECS event to every event system of that type whose query matches the entity. */
    @SuppressWarnings("unchecked")
    public <E> E invoke(Ref<ECS> ref, E event) {
        for (ISystem<ECS> system : ordered(systems)) {
            if (system instanceof EntityEventSystem<?, ?> es && es.getEventType().isInstance(event)
                    && ref.isValid() && matches(system, ref)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                ((EntityEventSystem<ECS, E>) es).handle(0, new ArchetypeChunk<>(List.of(ref)), this, buffer, event);
                buffer.apply();
            }
        }
        return event;
    }

    /** Runs every ticking system once on each matching entity. */
    public void tick(float dt) {
        for (ISystem<ECS> system : ordered(systems)) {
            if (!(system instanceof EntityTickingSystem<ECS> ts)) continue;
            for (Ref<ECS> ref : entities) {
                if (!ref.isValid() || !matches(system, ref)) continue;
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                ts.tick(dt, 0, new ArchetypeChunk<>(List.of(ref)), this, buffer);
                buffer.apply();
            }
        }
    }

    private boolean matches(ISystem<ECS> system, Ref<ECS> ref) {
        return system.getQuery().test(new Archetype<>(new HashSet<>(ref.components.keySet())));
    }

    /** Registration order, moved as little as the declared BEFORE/AFTER dependencies require. */
    private List<ISystem<ECS>> ordered(List<ISystem<ECS>> in) {
        List<ISystem<ECS>> left = new ArrayList<>(in);
        List<ISystem<ECS>> out = new ArrayList<>();
        while (!left.isEmpty()) {
            ISystem<ECS> next = left.get(0);
            for (ISystem<ECS> candidate : left) {
                if (left.stream().noneMatch(other -> other != candidate && mustRunBefore(other, candidate))) {
                    next = candidate;
                    break;
                }
            }
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    private boolean mustRunBefore(ISystem<ECS> a, ISystem<ECS> b) {
        for (Dependency<ECS> d : b.getDependencies()) {
            if (d.getOrder() == Order.AFTER && d.matches(a)) return true;
        }
        for (Dependency<ECS> d : a.getDependencies()) {
            if (d.getOrder() == Order.BEFORE && d.matches(b)) return true;
        }
        return false;
    }
}
