// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CantClose,
    CanDismiss
}
