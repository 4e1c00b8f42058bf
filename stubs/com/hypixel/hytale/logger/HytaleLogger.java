// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.logger;

import standin.Console;

import java.util.logging.Level;

/** Logger printing to the console as [LEVEL] [Class] message. */
public class HytaleLogger {
    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger forEnclosingClass() {
        String caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst().get().getClassName());
        return new HytaleLogger(caller.substring(caller.lastIndexOf('.') + 1));
    }

    public Api at(Level level) {
        return new Api(level);
    }

    public class Api {
        private final Level level;

        Api(Level level) {
            this.level = level;
        }

        public void log(String message) {
            Console.print("[" + level + "] [" + name + "] " + message);
        }

        public void log(String format, Object arg) {
            log(format.contains("%") ? String.format(format, arg) : format + " " + arg);
        }
    }
}
