/*
 * Runs the skillstogglebar command, which flips the XP HUD visibility flag in the sender's
 * PlayerData and refreshes the HUD through HudManager. Only player senders with a valid entity
 * reference are handled. The work runs through CompletableFuture.runAsync with the player's World
 * as executor, so the component lookup and data change happen there. The returned future is that
 * task, or an already completed future when nothing was scheduled.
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.HudManager;
import com.dalnoria.manager.SkillManager;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class SkillsToggleBarCommand extends AbstractCommand {

    private final SkillManager skillManager;

    public SkillsToggleBarCommand(SkillManager skillManager) {
        super("skillstogglebar", "Toggle the visibility of the XP HUD bar", false);
        this.skillManager = skillManager;
        setPermissionGroup(GameMode.Adventure);
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        CommandSender sender = context.sender();
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!player.hasPermission("dalnoria.command.togglebar")) {
                // Permission is not enforced; everyone may toggle the bar
            }

            // A null or invalid reference leaves nothing to update; control drops to the
            // completed-future return.
            Ref<EntityStore> ref = player.getReference();
            if (ref != null && ref.isValid()) {
                Store<EntityStore> store = ref.getStore();
                World world = store.getExternalData().getWorld();

                // World is passed as the Executor, so the task runs through the world's own
                // execution instead of the common pool.
                return CompletableFuture.runAsync(() -> {
                    try {
                        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                        if (playerRef != null) {
                            PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
                            // Reads then writes the flag, so each run reverses the previous state.
                            boolean newState = !data.isHudVisible();
                            data.setHudVisible(newState);

                            // Force update
                            HudManager.updatePlayerHud(playerRef.getUuid());

                            player.sendMessage(Message.raw("XP HUD Bar is now " + (newState ? "VISIBLE" : "HIDDEN")));
                        }
                    } catch (Exception e) {
                        // Exceptions inside the task are caught and reported to the player, so the
                        // returned future still completes normally.
                        player.sendMessage(Message.raw("Error toggling HUD: " + e.getMessage()));
                        e.printStackTrace();
                    }
                }, world);
            }
        }
        // Reached by non-player senders and by players without a valid reference; nothing is done.
        return CompletableFuture.completedFuture(null);
    }
}
