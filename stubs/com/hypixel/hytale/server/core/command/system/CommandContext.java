// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.command.system;

/** Who ran a command, and the line they typed. */
public class CommandContext {
    private final CommandSender sender;
    private final String input;

    public CommandContext(CommandSender sender, String input) {
        this.sender = sender;
        this.input = input;
    }

    public CommandSender sender() {
        return sender;
    }

    public String getInputString() {
        return input;
    }
}
