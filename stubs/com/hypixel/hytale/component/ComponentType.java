// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

/** Token of one component type. */
public class ComponentType<ECS, T> {
    private final Class<T> typeClass;

    public ComponentType(Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public String toString() {
        return typeClass.getSimpleName();
    }
}
