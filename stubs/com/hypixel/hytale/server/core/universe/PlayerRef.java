// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Console;

import java.util.UUID;

/** The per-connection handle of an online player. */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getLanguage() {
        return "en-US";
    }

    public boolean isValid() {
        return reference != null && reference.isValid();
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /**
     * Prints the text to the console after the username, where the game server sends the chat
     * message to that player's client.
     */
    public void sendMessage(Message message) {
        Console.print("[" + username + "] chat: " + message.getText());
    }

    @Override
    public String toString() {
        return "PlayerRef{" + username + ", " + uuid + "}";
    }
}
