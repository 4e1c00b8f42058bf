/*
 * Adjusts each damage event after the gather-damage group and before damage is applied. It grants
 * skill XP to players for projectile hits, critical hits and parries, scales damage by the
 * attacker's strength and crit stats, heals by vampirism, and lowers the result by the victim's
 * defense. handle picks a path from the damage source: projectile sources, or entity sources whose
 * cause id names a projectile or arrow, go to the XP paths, and other entity sources go to the
 * melee path. The victim defense step then runs on the already scaled amount. Skills and player
 * data come from the plugin singleton's SkillManager.
 */
package com.dalnoria.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.dalnoria.DalnoRia;
import com.dalnoria.api.LockedItem;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

import java.awt.Color;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

/**
 * An event system keyed on Damage, so handle runs once per damage event for the entity at the
 * given chunk index, which is the victim.
 */
public class StatCombatSystem extends EntityEventSystem<EntityStore, Damage> {

    public StatCombatSystem() {
        // Registers Damage as the event type this system receives.
        super(Damage.class);
    }

    /**
     * Built during class initialization, so DamageModule.get() is called when this class loads.
     * Running after the gather group means the amount edited here already holds gathered damage.
     * Running before ApplyDamage means the edited amount is the one actually applied.
     */
    @Nonnull
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
            new SystemGroupDependency<>(Order.AFTER, DamageModule.get().getGatherDamageGroup()),
            new SystemDependency<>(Order.BEFORE, DamageSystems.ApplyDamage.class));

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The empty archetype sets no component requirements, so victims of any kind reach handle.
        // The Player check further down limits the defense logic to players.
        return Archetype.empty();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage) {
        // Events cancelled by earlier systems get no XP and no scaling.
        if (damage.isCancelled())
            return;

        // Debug Cause
        String causeId = "unknown";
        // With no cause, causeId stays "unknown". That value contains neither "projectile" nor
        // "arrow", so the fallback projectile path is never taken.
        if (damage.getCause() != null) {
            causeId = damage.getCause().getId();
        }
        System.out.println("[DalnoRia DEBUG] StatCombatSystem received Damage event. Source: "
                + damage.getSource().getClass().getSimpleName() + " Cause: " + causeId);

        // --- Attacker Logic ---
        if (damage.getSource() instanceof Damage.ProjectileSource) {
            // Projectile sources are tested before entity sources, so a projectile hit never gets
            // melee stat bonuses or the locked-weapon check.
            handleProjectileDamage((Damage.ProjectileSource) damage.getSource(), damage, store);
        } else if (damage.getSource() instanceof Damage.EntitySource) {
            // Check if EntitySource actually wraps a projectile
            if (causeId != null && (causeId.toLowerCase().contains("projectile") || causeId.toLowerCase().contains("arrow"))) {
                System.out
                        .println("[DalnoRia DEBUG] EntitySource with Projectile Cause detected. Treating as Projectile.");
                // The test is a case-insensitive substring match. For example, a cause id of
                // "Arrow_Hit" is routed here, and the entity behind the source is treated as the
                // shooter.
                handleProjectileDamageFallback((Damage.EntitySource) damage.getSource(), damage, store, causeId);
            } else {
                // The melee path may cancel the event for a locked weapon. Execution still
                // continues into the victim block below.
                handleEntityDamage((Damage.EntitySource) damage.getSource(), damage, store);
            }
        }

        // --- Victim Logic (Defense) ---
        if (archetypeChunk.getArchetype().contains(Player.getComponentType())) {
            // Defense and parry XP apply only when the damaged entity has a Player component.
            Player victim = archetypeChunk.getComponent(index, Player.getComponentType());
            if (victim != null) {
                // Check for Block (Parry)
                Boolean blocked = (Boolean) damage.getMetaObject(Damage.BLOCKED);
                // The metadata is read as a nullable Boolean, so an absent BLOCKED flag counts as
                // not blocked.
                if (blocked != null && blocked) {
                    PlayerRef victimRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                    if (victimRef != null) {
                        SkillManager sm = DalnoRia.getInstance().getSkillManager();
                        for (SkillDefinition skill : sm.getSkills()) {
                            for (SkillTrigger trigger : skill.getTriggers()) {
                                if (trigger.getType() == TriggerType.PARRY) {
                                    // Every PARRY trigger of every skill grants its own reward, so
                                    // one block can level several skills.
                                    LevelUpUtil.grantXp(sm, victimRef, skill, trigger.getXpReward());
                                }
                            }
                        }
                    }
                }

                // Victim data is looked up by display name here, while checkLockedWeapon uses the
                // UUID overload.
                PlayerData victimData = DalnoRia.getInstance().getSkillManager().getPlayerData(victim.getDisplayName());
                if (victimData != null) {
                    double defense = victimData.getCustomStat("defense");
                    if (defense > 0) {
                        float dmg = damage.getAmount();
                        // Defense is a flat subtraction clamped at zero. For example, 13 damage
                        // with defense 5 becomes 8, and 4 damage with defense 10 becomes 0, never
                        // negative. Because this runs after the attacker paths, it subtracts from
                        // the already multiplied amount.
                        damage.setAmount(Math.max(0, dmg - (float) defense));
                    }
                }
            }
        }
    }

    /**
     * The damage amount is left unchanged; this path only grants XP. Both the shooter and the
     * projectile are read through their refs' own stores, not the store passed in.
     */
    private void handleProjectileDamage(Damage.ProjectileSource projectileSource, Damage damage,
            Store<EntityStore> store) {
        Ref<EntityStore> shooterRef = projectileSource.getRef();

        System.out.println(
                "[DalnoRia DEBUG] Projectile Hit Detected. Source Class: " + damage.getSource().getClass().getSimpleName());

        // A shooter that has despawned or has no ref gets no XP, and the hit itself is untouched.
        if (shooterRef != null && shooterRef.isValid()) {
            Store<EntityStore> shooterStore = shooterRef.getStore();
            if (shooterStore != null) {
                PlayerRef shooterPlayerRef = shooterStore.getComponent(shooterRef, PlayerRef.getComponentType());
                if (shooterPlayerRef != null) {
                    System.out.println("[DalnoRia DEBUG] Shooter is Player: " + shooterPlayerRef.toString());
                    SkillManager sm = DalnoRia.getInstance().getSkillManager();

                    // If the projectile entity is gone or lacks a ProjectileComponent, allow lists
                    // are matched against "unknown".
                    String projectileId = "unknown";
                    Ref<EntityStore> projRef = projectileSource.getProjectile();
                    if (projRef != null && projRef.isValid()) {
                        Store<EntityStore> projStore = projRef.getStore();
                        if (projStore != null) {
                            ProjectileComponent pc = projStore.getComponent(projRef,
                                    ProjectileComponent.getComponentType());
                            if (pc != null) {
                                projectileId = pc.getProjectileAssetName();
                                System.out.println("[DalnoRia DEBUG] Projectile ID: " + projectileId);
                            }
                        }
                    }

                    for (SkillDefinition skill : sm.getSkills()) {
                        for (SkillTrigger trigger : skill.getTriggers()) {
                            if (trigger.getType() == TriggerType.PROJECTILE_HIT) {
                                // An empty allow list accepts any projectile. Otherwise an entry
                                // must be a case-insensitive substring of the asset name. For
                                // example, the entry "arrow" matches "Iron_Arrow" but not "Spear".
                                if (!trigger.getAllowList().isEmpty()) {
                                    boolean match = false;
                                    for (String allowed : trigger.getAllowList()) {
                                        if (projectileId != null && projectileId.toLowerCase().contains(allowed.toLowerCase())) {
                                            match = true;
                                            break;
                                        }
                                    }
                                    if (!match) {
                                        System.out.println(
                                                "[DalnoRia DEBUG] Projectile Trigger Denied by AllowList. Req: "
                                                        + trigger.getAllowList() + " Actual: " + projectileId);
                                        // Skips only this trigger, so later PROJECTILE_HIT
                                        // triggers of the same skill are still checked.
                                        continue;
                                    }
                                }
                                System.out.println("[DalnoRia DEBUG] Granting PROJECTILE_HIT XP");
                                // Each matching trigger grants its own reward.
                                LevelUpUtil.grantXp(sm, shooterPlayerRef, skill,
                                        trigger.getXpReward());
                            }
                        }
                    }
                } else {
                    System.out.println("[DalnoRia DEBUG] Shooter is NOT a Player (Component missing)");
                }
            }
        } else {
            System.out.println("[DalnoRia DEBUG] Shooter Ref is null or invalid");
        }
    }

    /**
     * This path has no projectile ref, so the cause id stands in as the projectile name for
     * allow-list matching. Non-player shooters are dropped without logging.
     */
    private void handleProjectileDamageFallback(Damage.EntitySource entitySource, Damage damage,
            Store<EntityStore> store, String causeId) {
        Ref<EntityStore> shooterRef = entitySource.getRef();
        System.out.println("[DalnoRia DEBUG] Projectile Fallback. Cause: " + causeId);

        if (shooterRef != null && shooterRef.isValid()) {
            Store<EntityStore> shooterStore = shooterRef.getStore();
            if (shooterStore != null) {
                PlayerRef shooterPlayerRef = shooterStore.getComponent(shooterRef, PlayerRef.getComponentType());
                if (shooterPlayerRef != null) {
                    System.out.println("[DalnoRia DEBUG] Shooter (Fallback) is Player: " + shooterPlayerRef.toString());
                    SkillManager sm = DalnoRia.getInstance().getSkillManager();

                    String projectileId = causeId;

                    for (SkillDefinition skill : sm.getSkills()) {
                        for (SkillTrigger trigger : skill.getTriggers()) {
                            if (trigger.getType() == TriggerType.PROJECTILE_HIT) {
                                if (!trigger.getAllowList().isEmpty()) {
                                    boolean match = false;
                                    for (String allowed : trigger.getAllowList()) {
                                        // causeId is non-null here because handle checks it before
                                        // calling this method.
                                        if (projectileId.toLowerCase().contains(allowed.toLowerCase())) {
                                            match = true;
                                            break;
                                        }
                                    }
                                    if (!match) {
                                        System.out.println(
                                                "[DalnoRia DEBUG] Projectile Trigger Denied by AllowList (Fallback). Req: "
                                                        + trigger.getAllowList() + " Actual: " + projectileId);
                                        continue;
                                    }
                                }
                                System.out.println("[DalnoRia DEBUG] Granting PROJECTILE_HIT XP (Fallback)");
                                LevelUpUtil.grantXp(sm, shooterPlayerRef, skill,
                                        trigger.getXpReward());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attacker components are read from the event's store. Stat steps run in a fixed order:
     * strength, then crit, then vampirism. Each step reads the amount left by the step before it.
     */
    private void handleEntityDamage(Damage.EntitySource entitySource, Damage damage, Store<EntityStore> store) {
        Ref<EntityStore> attackerRef = entitySource.getRef();

        if (attackerRef != null && attackerRef.isValid()) {
            Player attacker = store.getComponent(attackerRef, Player.getComponentType());

            if (attacker != null) {
                PlayerRef attackerPlayerRef = store.getComponent(attackerRef, PlayerRef.getComponentType());
                if (attackerPlayerRef != null) {
                    // A locked weapon cancels the hit and returns before any bonus or heal is
                    // applied.
                    if (checkLockedWeapon(attacker, attackerPlayerRef, DalnoRia.getInstance().getSkillManager())) {
                        damage.setCancelled(true);
                        return;
                    }
                }

                PlayerData attackerData = DalnoRia.getInstance().getSkillManager()
                        .getPlayerData(attacker.getDisplayName());
                if (attackerData != null) {

                    double strength = attackerData.getCustomStat("strength");
                    if (strength > 0) {
                        float dmg = damage.getAmount();
                        // Strength is a percentage bonus. For example, 10 damage with strength 25
                        // becomes 10 × 1.25 = 12.5.
                        damage.setAmount((float) (dmg * (1.0 + (strength / 100.0))));
                    }

                    double critChance = attackerData.getCustomStat("crit_chance");
                    if (critChance > 0) {
                        // nextDouble() × 100 falls in [0, 100), so crit_chance 30 gives a 30%
                        // chance and any value of 100 or more always crits.
                        if (ThreadLocalRandom.current().nextDouble() * 100 < critChance) {
                            double critDmg = attackerData.getCustomStat("crit_damage");
                            // The base crit multiplier is 1.5, and crit_damage adds percentage
                            // points to it. With crit_damage 50 the multiplier is 2.0, so 12.5
                            // becomes 25. With no crit_damage stat set, this reads as 1.5 only if
                            // getCustomStat returns 0.
                            double multiplier = 1.5 + (critDmg / 100.0);
                            float dmg = damage.getAmount();
                            damage.setAmount((float) (dmg * multiplier));

                            // A Player without a PlayerRef still gets the crit multiplier but no
                            // notification or CRITICAL_HIT XP.
                            if (attackerPlayerRef != null) {
                                // Sends an empty title with red secondary text.
                                NotificationUtil.sendNotification(
                                        attackerPlayerRef.getPacketHandler(),
                                        Message.raw(""),
                                        Message.raw("CRITICAL HIT!").color(Color.RED), // Non-null secondary
                                        (String) null,
                                        NotificationStyle.Success);

                                // Grant Critical Hit XP
                                SkillManager sm = DalnoRia.getInstance().getSkillManager();
                                for (SkillDefinition skill : sm.getSkills()) {
                                    for (SkillTrigger trigger : skill.getTriggers()) {
                                        if (trigger.getType() == TriggerType.CRITICAL_HIT) {
                                            // Every CRITICAL_HIT trigger across all skills grants
                                            // its reward on each crit.
                                            LevelUpUtil.grantXp(sm, attackerPlayerRef, skill,
                                                    trigger.getXpReward());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    double vampirism = attackerData.getCustomStat("vampirism");
                    if (vampirism > 0) {
                        // Healing uses the damage after strength and crit but before the victim's
                        // defense. For example, 25 damage with vampirism 10 heals 2.5, even if
                        // defense later cuts the hit to 0.
                        float healAmount = damage.getAmount() * (float) (vampirism / 100.0);
                        EntityStatMap statMap = store.getComponent(attackerRef, EntityStatMap.getComponentType());
                        if (statMap != null) {
                            int healthStat = DefaultEntityStatTypes.getHealth();
                            // The heal goes straight into the attacker's health stat value. No cap
                            // is applied here.
                            statMap.addStatValue(healthStat, healAmount);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the held item is locked by any skill at a level the player has not
     * reached. It notifies the player through both a popup and a chat message before returning.
     * The first unmet lock found ends the search.
     */
    private boolean checkLockedWeapon(Player player, PlayerRef playerRef, SkillManager skillManager) {
        ItemStack heldStack = null;
        try {
            Inventory inventory = player.getInventory();
            if (inventory != null) {
                byte activeSlot = inventory.getActiveHotbarSlot();
                ItemContainer hotbar = inventory.getHotbar();
                if (hotbar != null) {
                    // Reads the stack in the currently selected hotbar slot, which is the slot the
                    // weapon is taken from.
                    heldStack = hotbar.getItemStack((short) activeSlot);
                }
            }
        } catch (Exception e) {
            // Treat an unreadable inventory as not locked
            return false;
        }

        // An empty hand is never locked.
        if (heldStack == null)
            return false;

        Item item = heldStack.getItem();
        String itemId = item.getId();

        // With no stored data for this UUID, nothing is locked.
        PlayerData data = skillManager.getPlayerData(playerRef.getUuid());
        if (data == null)
            return false;

        for (SkillDefinition skill : skillManager.getSkills()) {
            for (LockedItem lockedItem : skill.getLockedItems()) {
                // Item ids match case-insensitively. The same item can be locked by several
                // skills, and each lock is checked until one fails.
                if (lockedItem.getItemId().equalsIgnoreCase(itemId)) {
                    int currentLevel = data.getLevel(skill);
                    // Equal counts as met. For example, a lock at level 10 blocks a player at
                    // level 9 but allows one at level 10.
                    if (currentLevel < lockedItem.getLevel()) {
                        NotificationUtil.sendNotification(
                                playerRef.getPacketHandler(),
                                Message.raw("Item Locked!"),
                                Message.raw("Requires " + skill.getDisplayName() + " Level " + lockedItem.getLevel()),
                                (String) null,
                                NotificationStyle.Warning);
                        playerRef.sendMessage(Message.raw("§cYou cannot use this weapon! Requires "
                                + skill.getDisplayName() + " Level " + lockedItem.getLevel()));
                        return true;
                    }
                }
            }
        }
        // Either no lock names this item, or the player meets every lock that does.
        return false;
    }
}
