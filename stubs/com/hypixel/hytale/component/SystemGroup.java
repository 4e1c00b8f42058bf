// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

/** A named group of systems that dependencies can point at. */
public class SystemGroup<ECS> {
    private final String name;

    public SystemGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
