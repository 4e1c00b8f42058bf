// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component;

public enum AddReason {
    SPAWN,
    LOAD
}
