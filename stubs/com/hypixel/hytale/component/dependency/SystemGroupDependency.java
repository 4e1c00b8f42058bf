// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.system.ISystem;

/** Orders a system before or after every system of a group. */
public class SystemGroupDependency<ECS> extends Dependency<ECS> {
    private final SystemGroup<ECS> group;

    public SystemGroupDependency(Order order, SystemGroup<ECS> group) {
        super(order);
        this.group = group;
    }

    @Override
    public boolean matches(Object otherSystem) {
        return otherSystem instanceof ISystem<?> s && s.getGroup() == group;
    }
}
