/*
 * Each tick, raises a player's stamina toward its maximum at a rate set by their stamina_regen
 * stat. Query.any makes the system tick every entity. Each entity is therefore copied into a
 * holder first, and only players that have a stat map, saved data looked up by display name, and a
 * positive bonus go on to the stamina update.
 */
package com.dalnoria.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.DalnoRia;
import com.dalnoria.data.PlayerData;

import javax.annotation.Nonnull;

public class StaminaRegenSystem extends EntityTickingSystem<EntityStore> {

    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Holder<EntityStore> holder = EntityUtils.toHolder(index, archetypeChunk);
        
        Player player = holder.getComponent(Player.getComponentType());
        if (player == null) return;

        EntityStatMap statMap = holder.getComponent(EntityStatMap.getComponentType());
        if (statMap == null) return;

        PlayerData data = DalnoRia.getInstance().getSkillManager().getPlayerData(player.getDisplayName());
        if (data == null) return;

        double regenBonus = data.getCustomStat("stamina_regen");
        if (regenBonus <= 0) return;

        int staminaIndex = DefaultEntityStatTypes.getStamina();
        EntityStatValue staminaValue = statMap.get(staminaIndex);
        if (staminaValue == null) return;
        float current = staminaValue.get();
        float max = staminaValue.getMax();
        // Full stamina is left as it is, and no write is made.
        if (current < max) {
            // The bonus is multiplied by the tick's dt: 2.0 with dt 0.05 adds 0.1, and from 9.95
            // of a 10 maximum the min clamps the result to 10 instead of 10.05.
            float amountToAdd = (float) (regenBonus * dt);
            float newAmount = Math.min(max, current + amountToAdd);
            statMap.setStatValue(staminaIndex, newAmount);
        }
    }
}
