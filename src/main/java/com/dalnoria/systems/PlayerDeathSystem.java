/*
 * Grants skill XP to a player who dies and, when a player dealt the killing damage, to that
 * killer. For every registered skill it reads the player's level in that skill. It then pays,
 * through LevelUpUtil, each trigger of the matching type whose level range holds that level:
 * PLAYER_DEATH for the dead player, PLAYER_KILL for the killer. The skill manager is passed in,
 * and the empty query means handle filters to Player entities itself.
 */
package com.dalnoria.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.event.KillFeedEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

import javax.annotation.Nonnull;

public class PlayerDeathSystem extends EntityEventSystem<EntityStore, KillFeedEvent.DecedentMessage> {

    private final SkillManager skillManager;

    public PlayerDeathSystem(SkillManager skillManager) {
        super(KillFeedEvent.DecedentMessage.class);
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Archetype.empty();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull KillFeedEvent.DecedentMessage event
    ) {
        if (!archetypeChunk.getArchetype().contains(Player.getComponentType()))
            return;

        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null)
            return;

        for (SkillDefinition skill : skillManager.getSkills()) {
            // The level is read once per skill before its triggers run, so several matching
            // triggers on one skill are all judged against the level held before any XP from this
            // death.
            int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);

            for (SkillTrigger trigger : skill.getTriggers()) {
                if (trigger.getType() == TriggerType.PLAYER_DEATH) {
                    // Both bounds are inclusive: a trigger with range 5 to 10 pays at level 5 and
                    // at level 10, but not at 11.
                    if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {
                        LevelUpUtil.grantXp(skillManager, playerRef, skill, trigger.getXpReward());
                    }
                }
            }
        }

        // Killer logic
        if (event.getDamage() != null && event.getDamage().getSource() instanceof com.hypixel.hytale.server.core.modules.entity.damage.Damage.EntitySource entitySource) {
            // Only entity damage sources count as kills. The killer reference must still be valid
            // and its entity must carry a PlayerRef, so deaths caused by non-player entities grant
            // no kill XP.
            com.hypixel.hytale.component.Ref<EntityStore> killerRef = entitySource.getRef();
            if (killerRef != null && killerRef.isValid()) {
                Store<EntityStore> killerStore = killerRef.getStore();
                if (killerStore != null) {
                    PlayerRef killerPlayerRef = killerStore.getComponent(killerRef, PlayerRef.getComponentType());
                    if (killerPlayerRef != null) {
                        for (SkillDefinition skill : skillManager.getSkills()) {
                            // The same per-skill rule as above, applied to the killer's own levels
                            // and to PLAYER_KILL triggers.
                            int currentLevel = skillManager.getPlayerData(killerPlayerRef.getUuid()).getLevel(skill);

                            for (SkillTrigger trigger : skill.getTriggers()) {
                                if (trigger.getType() == TriggerType.PLAYER_KILL) {
                                    if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {
                                        LevelUpUtil.grantXp(skillManager, killerPlayerRef, skill, trigger.getXpReward());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
