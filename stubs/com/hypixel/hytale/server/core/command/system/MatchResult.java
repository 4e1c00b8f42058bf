// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.command.system;

/** How well a search term matched, best first. */
public enum MatchResult {
    EXACT,
    PREFIX,
    CONTAINS,
    NONE
}
