/*
 * Awards ENTITY_KILL skill XP when an entity dies from damage dealt by a player. It reacts when a
 * DeathComponent is added, finds the killer through the death's Damage source, and names the
 * victim by its lower-cased model asset id. For each skill that passes RequirementChecker, it
 * checks every ENTITY_KILL trigger's inclusive level window, then the allow list and deny list,
 * then a per-trigger cooldown. Passing triggers grant XP through LevelUpUtil and save the data.
 * Deaths from non-entity sources, or from killers without Player and PlayerRef components, award
 * nothing.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;
import com.dalnoria.util.RequirementChecker;

import java.util.List;

import javax.annotation.Nonnull;

public class MobKillSystem extends DeathSystems.OnDeathSystem {

    private final SkillManager skillManager;

    public MobKillSystem(SkillManager skillManager) {
        this.skillManager = skillManager;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Matching any entity lets the deaths of mobs and players alike reach this handler.
        return Query.any();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Damage deathInfo = component.getDeathInfo();
        if (deathInfo == null) return;

        if (deathInfo.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            // A killer ref that is no longer valid grants nothing.
            if (attackerRef.isValid()) {
                Player player = store.getComponent(attackerRef, Player.getComponentType());
                PlayerRef playerRef = store.getComponent(attackerRef, PlayerRef.getComponentType());

                if (player == null || playerRef == null)
                    return;

                // Get victim entity ID
                String entityId = "unknown";
                ModelComponent modelComponent = store.getComponent(ref, ModelComponent.getComponentType());
                if (modelComponent != null && modelComponent.getModel() != null) {
                    entityId = modelComponent.getModel().getModelAssetId().toLowerCase();
                }

                // Held item is not looked up for kills
                String heldItem = "unknown";

                for (SkillDefinition skill : skillManager.getSkills()) {
                    if (!RequirementChecker.checkRequirements(player, skill, heldItem))
                        continue;
                    // The level is read once per skill, before its triggers run, so XP granted by
                    // one trigger does not change the level window used by later triggers on the
                    // same kill.
                    int currentLevel = skillManager.getPlayerData(playerRef.getUuid()).getLevel(skill);

                    for (SkillTrigger trigger : skill.getTriggers()) {
                        if (trigger.getType() == TriggerType.ENTITY_KILL) {
                            if (currentLevel >= trigger.getMinLevel() && currentLevel <= trigger.getMaxLevel()) {
                                // Check Allow
                                if (matchesList(entityId, trigger.getAllowList()) &&
                                        !matchesDeniedList(entityId, trigger.getDenyList())) {

                                    // Check Cooldown
                                    long currentTime = System.currentTimeMillis();
                                    int triggerIndex = skill.getTriggers().indexOf(trigger);
                                    // An example key is "combat_kill_0". The "_kill_" infix keeps
                                    // it apart from interact cooldown keys in the same skill.
                                    String triggerKey = skill.getId() + "_kill_" + triggerIndex;
                                    long lastTime = skillManager.getPlayerData(playerRef.getUuid())
                                            .getLastTriggerTime(triggerKey);

                                    // No minimum debounce applies here, unlike for interactions,
                                    // so a cooldown of 0 lets every kill grant XP.
                                    long cooldownMs = trigger.getCooldown() * 1000L;
                                    if (currentTime - lastTime < cooldownMs)
                                        continue;

                                    // Grant XP
                                    skillManager.getPlayerData(playerRef.getUuid()).setLastTriggerTime(triggerKey,
                                            currentTime);
                                    // Errors from granting or saving are logged and swallowed, so
                                    // the remaining triggers and skills still run. The cooldown
                                    // timestamp is already set at this point.
                                    try {
                                        LevelUpUtil.grantXp(skillManager, store, player, playerRef, skill,
                                                trigger.getXpReward());
                                        skillManager.savePlayerData(playerRef.getUuid());
                                    } catch (Exception e) {
                                        System.err.println("[DalnoRia] Error granting XP for Mob Kill: " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The victim id is already lower case and each entry is lower-cased before comparing, so
     * matching is case-insensitive by substring: "skeleton" matches "skeleton_archer".
     */
    private boolean matchesList(String actual, List<String> requiredList) {
        if (requiredList == null || requiredList.isEmpty())
            return true;
        for (String req : requiredList) {
            if (actual.contains(req.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * A null or empty deny list rejects nothing.
     */
    private boolean matchesDeniedList(String actual, List<String> deniedList) {
        if (deniedList == null || deniedList.isEmpty())
            return false;
        for (String denied : deniedList) {
            if (actual.contains(denied.toLowerCase()))
                return true;
        }
        return false;
    }
}
