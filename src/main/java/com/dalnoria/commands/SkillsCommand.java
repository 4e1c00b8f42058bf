/*
 * Registers a "skills" player command that looks up the caller's Player component and opens a
 * SkillsPage built from that player's data in the shared SkillManager. Any exception while
 * building or opening the page is reported to the player in chat and its stack trace printed, so a
 * failed opening leaves only a message.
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
import com.dalnoria.manager.SkillManager;
import com.dalnoria.ui.SkillsPage;

import javax.annotation.Nonnull;

/**
 * Opens the skills screen with the player's own data and no skill selected.
 */
public class SkillsCommand extends AbstractPlayerCommand {

    /**
     * The same SkillManager given at construction is handed to every page this command opens, so
     * all of them read and change one store.
     */
    private final SkillManager skillManager;

    public SkillsCommand(SkillManager skillManager) {
        // Registers "skills" as the command name, with the second string as its description.
        super("skills", "Open your skills overview");
        this.skillManager = skillManager;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Fetched before the try block so that the catch can still message the player.
        Player player = store.getComponent(ref, Player.getComponentType());
        try {
            // Player data is looked up by the caller's UUID, and the last argument is null so the
            // page opens with no skill selected.
            SkillsPage page = new SkillsPage(playerRef, skillManager.getPlayerData(playerRef.getUuid()), skillManager, null);
            player.getPageManager().openCustomPage(ref, store, page);
        } catch (Exception e) {
            // The exception's own message is appended, so the player sees the cause without
            // reading the server log.
            player.sendMessage(Message.raw("Error opening Skills GUI: " + e.getMessage()));
            e.printStackTrace();
        }
    }
}
