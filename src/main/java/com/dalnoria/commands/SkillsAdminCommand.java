/*
 * Runs the skillsadmin player command. After a permission check it splits the raw input on
 * whitespace and takes one of three paths. "migrate" followed by a valid target starts a
 * background migration through SkillManager. Any other first argument is looked up as a player
 * name in SkillManager's data and opens an AdminPlayerEditorPage for that player. With no
 * argument, or when the name is not found, the general AdminInfoPage opens. Extra arguments are
 * enabled in the constructor because the command parses them itself from the input string.
 */
package com.dalnoria.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.ui.AdminInfoPage;
import com.dalnoria.ui.AdminPlayerEditorPage;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public class SkillsAdminCommand extends AbstractPlayerCommand {

    private final SkillManager skillManager;

    public SkillsAdminCommand(SkillManager skillManager) {
        super("skillsadmin", "Manage skills admin panel");
        this.skillManager = skillManager;
        setAllowsExtraArguments(true);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());

        // Check specific permission for DalnoRia admin
        boolean isOp = player.hasPermission("hytale.permission.op") ||
                       player.hasPermission("op") ||
                       player.hasPermission("*");
        // Either dalnoria.admin or any one of the three op-style permissions is enough.
        if (!player.hasPermission("dalnoria.admin") && !isOp) {
            player.sendMessage(Message.raw("You do not have permission to use this command. (Requires: dalnoria.admin)"));
            return;
        }

        // Parse arguments
        String input = ctx.getInputString();
        // Index 0 is skipped and arguments start at 1; input "skillsadmin migrate h2" splits into
        // ["skillsadmin", "migrate", "h2"].
        String[] parts = input.trim().split("\\s+");

        if (parts.length > 1) {
            String arg1 = parts[1];

            // Handle Migration
            if ("migrate".equalsIgnoreCase(arg1)) {
                // A bare "migrate" with no target does not return here; it falls through and is
                // looked up as a player name.
                if (parts.length > 2) {
                    // Upper-cased so "h2" or "mysql" match the four accepted names.
                    String targetType = parts[2].toUpperCase();
                    if ("JSON".equals(targetType) || "H2".equals(targetType) ||
                        "MYSQL".equals(targetType) || "POSTGRESQL".equals(targetType)) {

                        player.sendMessage(Message.raw("Starting migration to " + targetType + "... Check server console for details."));
                        // Run in separate thread to avoid blocking command
                        new Thread(() -> {
                            skillManager.migrateData(targetType);
                            player.sendMessage(Message.raw("Migration task finished."));
                        }).start();
                        return;
                    } else {
                        player.sendMessage(Message.raw("Invalid target. Use: JSON, H2, MYSQL, POSTGRESQL"));
                        return;
                    }
                }
            }

            // Handle Specific Player Lookup
            String targetName = arg1;
            UUID targetUuid = null;

            // Iterate to find name case-insensitive
            for (Map.Entry<UUID, PlayerData> entry : skillManager.getAllPlayerData().entrySet()) {
                if (targetName.equalsIgnoreCase(entry.getValue().getPlayerName())) {
                    targetUuid = entry.getKey();
                    break;
                }
            }

            if (targetUuid != null) {
                try {
                    // The page gets the name as typed, not the stored casing.
                    AdminPlayerEditorPage page = new AdminPlayerEditorPage(playerRef, skillManager, targetUuid, targetName);
                    player.getPageManager().openCustomPage(ref, store, page);
                } catch (Exception e) {
                    player.sendMessage(Message.raw("Error opening Admin Editor: " + e.getMessage()));
                    e.printStackTrace();
                }
                return;
            } else {
                player.sendMessage(Message.raw("Player not found in DalnoRia data: " + targetName));
                // Fall through to open general GUI
            }
        }

        // Open the GUI (General List/Info)
        try {
            // Reached with no argument or after a failed lookup, so an unknown name shows the
            // not-found message and then the general panel.
            AdminInfoPage page = new AdminInfoPage(playerRef, skillManager);
            player.getPageManager().openCustomPage(ref, store, page);
        } catch (Exception e) {
            // Failures while building or opening the page are reported to the admin and the stack
            // trace is printed, instead of being thrown out of execute.
            player.sendMessage(Message.raw("Error opening Admin GUI: " + e.getMessage()));
            e.printStackTrace();
        }
    }
}
