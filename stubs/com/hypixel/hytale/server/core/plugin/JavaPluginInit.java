// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.plugin;

/** What the server hands a plug-in's constructor. */
public class JavaPluginInit {
    private final String name;

    public JavaPluginInit(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
