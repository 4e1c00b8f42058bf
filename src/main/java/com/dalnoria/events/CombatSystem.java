/*
 * Adjusts each Damage event's amount in place using skill levels read from SkillManager. The
 * victim's agility level shrinks fall damage, otherwise the victim's defense level shrinks the
 * hit, and then the attacker's attack level scales it up. The victim's PlayerRef comes from the
 * event's chunk and the attacker's comes from the store through the damage source. When agility
 * reduces a fall hit, the method returns early, so neither defense nor the attacker bonus applies
 * to that hit.
 */
package com.dalnoria.events;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.manager.SkillManager;

import javax.annotation.Nonnull;

public class CombatSystem extends EntityEventSystem<EntityStore, Damage> {

    private final SkillManager skillManager;

    public CombatSystem(SkillManager skillManager) {
        super(Damage.class);
        this.skillManager = skillManager;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matching any entity means every Damage event reaches handle, and the PlayerRef lookups
        // below decide which adjustments apply.
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage event) {

        Holder<EntityStore> victimHolder = EntityUtils.toHolder(index, chunk);
        PlayerRef victimRef = victimHolder.getComponent(PlayerRef.getComponentType());

        // Non-player victims skip both reductions but can still receive the attacker's bonus
        // further down.
        if (victimRef != null) {
            // Check Fall Damage
            DamageCause cause = event.getCause();
            if (cause != null && "fall".equalsIgnoreCase(cause.getId())) {
                int agility = skillManager.getPlayerData(victimRef.getUuid()).getLevel(skillManager.getSkill("agility"));
                if (agility > 0) {
                    // Agility removes 1% per level, capped at 100%: agility 30 turns a 10-point
                    // fall into 10 × 0.70 = 7, and level 100 or higher makes it 0.
                    float reduction = Math.min(1.0f, agility * 0.01f);
                    float newDamage = event.getAmount() * (1.0f - reduction);
                    event.setAmount(newDamage);
                    // This return applies only when agility is above zero, so a fall hit taken
                    // with agility 0 continues to the defense step and the attack bonus.
                    return;
                }
            }

            int defense = skillManager.getPlayerData(victimRef.getUuid()).getLevel(skillManager.getSkill("defense"));
            if (defense > 0) {
                // 1 Def = 0.5% reduction.
                float reduction = Math.min(0.5f, defense * 0.005f);
                float newDamage = event.getAmount() * (1.0f - reduction);
                event.setAmount(newDamage);
            }
        }

        // Handle Attack source
        if (event.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            // A removed or invalid attacker ref gives no bonus.
            if (attackerRef != null && attackerRef.isValid()) {
                PlayerRef attackerPlayerRef = store.getComponent(attackerRef, PlayerRef.getComponentType());
                if (attackerPlayerRef != null) {
                    int attack = skillManager.getPlayerData(attackerPlayerRef.getUuid()).getLevel(skillManager.getSkill("attack"));
                    if (attack > 0) {
                        // The bonus is unbounded and is applied after the defense cut, so the
                        // order changes the result: 10 damage with defense 40 and attack 20
                        // becomes 10 × 0.8 = 8, then 8 × 1.2 = 9.6.
                        float bonus = 1.0f + (attack * 0.01f);
                        event.setAmount(event.getAmount() * bonus);
                    }
                }
            }
        }
    }
}
