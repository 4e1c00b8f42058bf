// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.component.dependency;

public enum Order {
    BEFORE,
    AFTER
}
