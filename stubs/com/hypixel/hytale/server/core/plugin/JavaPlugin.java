// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.registry.EntityStoreRegistry;

/** Base of a plug-in: the server constructs it, then calls setup(), and shutdown() at the end. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    /** Called by the server: setup(). */
    public final void runSetup() {
        setup();
    }

    /** Called by the server: shutdown(). */
    public final void runShutdown() {
        shutdown();
    }

    public String getName() {
        return init.getName();
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }
}
