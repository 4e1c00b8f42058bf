// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.Console;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The player component: name, permissions, inventory, pages and HUD. */
public class Player implements CommandSender {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);

    private final String displayName;
    private final World world;
    private final Inventory inventory = new Inventory();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final PageManager pageManager;
    private final HudManager hudManager;
    private Ref<EntityStore> reference;

    public Player(String displayName, World world) {
        this.displayName = displayName;
        this.world = world;
        this.pageManager = new PageManager(displayName);
        this.hudManager = new HudManager(displayName);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * In this stub, a message is only printed to the console with the player's name; on the real
     * server, a player's message goes to that player's client.
     */
    @Override
    public void sendMessage(Message message) {
        Console.print("[" + displayName + "] chat: " + message.getText());
    }

    @Override
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    public void grantPermission(String node) {
        permissions.add(node);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public World getWorld() {
        return world;
    }
}
