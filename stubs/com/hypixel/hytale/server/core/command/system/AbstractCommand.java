// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.protocol.GameMode;

import java.util.concurrent.CompletableFuture;

/** A named command. */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private GameMode permissionGroup;
    private boolean allowsExtraArguments;

    protected AbstractCommand(String name, String description, boolean requiresConfirmation) {
        this.name = name;
        this.description = description;
    }

    protected AbstractCommand(String name, String description) {
        this(name, description, false);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setPermissionGroup(GameMode mode) {
        this.permissionGroup = mode;
    }

    public void setAllowsExtraArguments(boolean allow) {
        this.allowsExtraArguments = allow;
    }

    public boolean allowsExtraArguments() {
        return allowsExtraArguments;
    }

    /** Runs the command as typed. */
    public CompletableFuture<Void> run(CommandContext context) {
        return execute(context);
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);
}
