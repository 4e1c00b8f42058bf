// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.system;

/** Base of the ECS events a system may cancel. */
public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
