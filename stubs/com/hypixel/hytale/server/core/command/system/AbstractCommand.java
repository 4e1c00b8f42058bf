// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.protocol.GameMode;

import java.util.concurrent.CompletableFuture;

/** A named command. */
public abstract class AbstractCommand {
    private final String name;

    protected AbstractCommand(String name, String description, boolean requiresConfirmation) {
        this.name = name;
    }

    protected AbstractCommand(String name, String description) {
        this(name, description, false);
    }

    public String getName() {
        return name;
    }

    /** The stand-in has no game modes or permission groups: every player may run the command. */
    public void setPermissionGroup(GameMode mode) {
    }

    /** The stand-in always hands the whole input line to the command. */
    public void setAllowsExtraArguments(boolean allow) {
    }

    /** Runs the command as typed. */
    public CompletableFuture<Void> run(CommandContext context) {
        return execute(context);
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);
}
