// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import standin.Console;

public class NotificationUtil {
    public static void sendNotification(PacketHandler handler, Message title, Message body, String icon, NotificationStyle style) {
        Console.print("[" + handler.getPlayerName() + "] notification (" + style + "): " + title.getText()
                + (body == null ? "" : " | " + body.getText()));
    }
}
