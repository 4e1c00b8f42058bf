// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.dependency;

/** An ordering constraint of a system against other systems. */
public abstract class Dependency<ECS> {
    private final Order order;

    protected Dependency(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }

    /** Whether the other system is the one this dependency names. */
    public abstract boolean matches(Object otherSystem);
}
