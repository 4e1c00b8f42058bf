/*
 * Runs the skillstoggle command, which flips the XP notification flag in the sender's PlayerData,
 * tells the player the new state and then saves. The toggle runs on the player's world through
 * World.execute, and the save goes to CompletableFuture.runAsync so storage work happens off that
 * task. The returned future is always already complete, so callers are not told when the toggle or
 * save ends.
 */
package com.dalnoria.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.SkillManager;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class SkillsToggleCommand extends AbstractCommand {

    private final SkillManager skillManager;

    public SkillsToggleCommand(SkillManager skillManager) {
        super("skillstoggle", "Toggle XP notifications", false);
        this.skillManager = skillManager;
        setPermissionGroup(GameMode.Adventure);
    }

    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        CommandSender sender = context.sender();
        if (sender instanceof Player player) {

            // Run on the world thread
            if (player.getWorld() == null) return CompletableFuture.completedFuture(null);

            // The reference is fetched and checked inside the task, at the moment it runs rather
            // than when the command was issued.
            player.getWorld().execute(() -> {
                Ref<EntityStore> ref = player.getReference();
                if (ref == null || !ref.isValid()) return;
                Store<EntityStore> store = ref.getStore();
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

                if (playerRef != null) {
                    PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
                    // The flag is flipped and the message sent before the save is scheduled.
                    boolean newState = !data.isShowXpNotifications();
                    data.setShowXpNotifications(newState);

                    player.sendMessage(Message.raw("XP Notifications: " + (newState ? "ON" : "OFF")));

                    // Save async
                    CompletableFuture.runAsync(() -> {
                        skillManager.savePlayerData(playerRef.getUuid());
                    });
                }
            });

        }
        return CompletableFuture.completedFuture(null);
    }
}
