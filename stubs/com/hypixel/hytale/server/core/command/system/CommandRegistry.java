// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.command.system;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Commands by name. */
public class CommandRegistry {
    private static final Map<String, AbstractCommand> COMMANDS = new ConcurrentHashMap<>();

    public void registerCommand(AbstractCommand command) {
        COMMANDS.put(command.getName().toLowerCase(), command);
    }

    public static AbstractCommand get(String name) {
        return COMMANDS.get(name.toLowerCase());
    }

    public static void clear() {
        COMMANDS.clear();
    }
}
