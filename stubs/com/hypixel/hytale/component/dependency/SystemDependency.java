// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.dependency;

/** Orders a system before or after the system of a given class. */
public class SystemDependency<ECS, S> extends Dependency<ECS> {
    private final Class<S> systemClass;

    public SystemDependency(Order order, Class<S> systemClass) {
        super(order);
        this.systemClass = systemClass;
    }

    @Override
    public boolean matches(Object otherSystem) {
        return systemClass.isInstance(otherSystem);
    }
}
