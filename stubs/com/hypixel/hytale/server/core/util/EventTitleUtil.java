// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.Console;

public class EventTitleUtil {
    public static void showEventTitleToPlayer(PlayerRef playerRef, Message primary, Message secondary, boolean major) {
        Console.print("[" + playerRef.getUsername() + "] title: " + primary.getText()
                + (secondary == null ? "" : " | " + secondary.getText()));
    }
}
