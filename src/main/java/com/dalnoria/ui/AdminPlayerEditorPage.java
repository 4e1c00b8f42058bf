/*
 * Builds and drives an admin page for viewing and editing one player's skill experience and stats;
 * the player is found by UUID and may or may not be online. build fills the shared admin shell
 * with one row per skill, sorted by display name, and one row per stat from a fixed list. It binds
 * every button to an event whose payload names the action, the skill or stat, the row index and
 * the input's value. handleDataEvent decodes that payload through EditorData.CODEC and either
 * opens another admin page for navigation, or writes the change to the target's PlayerData, saves
 * it asynchronously and, when the target is online, applies it to their live entity. After an edit
 * the affected row is patched in place when its index came back; otherwise a fresh page for the
 * same target is opened.
 */
package com.dalnoria.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.data.PlayerData;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The client can dismiss the page, and its events are decoded into EditorData. All fields are
 * fixed at construction, so every refresh is done either by sending row updates or by opening a
 * new instance.
 */
public class AdminPlayerEditorPage extends
    InteractiveCustomUIPage<AdminPlayerEditorPage.EditorData> {

  /**
   * Source of player data, skill definitions and config; it is handed on to every page opened from
   * here.
   */
  private final SkillManager skillManager;
  /**
   * Player whose data is edited, as distinct from the admin viewing the page, whose entity refs
   * are the ones passed to build and handleDataEvent.
   */
  private final UUID targetUuid;
  private final String targetName;

  public AdminPlayerEditorPage(@Nonnull PlayerRef playerRef, SkillManager skillManager, UUID targetUuid, @Nullable String targetName) {
    super(playerRef, CustomPageLifetime.CanDismiss, EditorData.CODEC);
    this.skillManager = skillManager;
    this.targetUuid = targetUuid;
    // Falls back to the UUID text so the title always has a name, even for a player known only by
    // UUID.
    this.targetName = targetName != null ? targetName : targetUuid.toString();
  }

  /**
   * Rows are appended to #SkillList and #StatsList in order and then addressed as #SkillList[i] or
   * #StatsList[s]. Each counter must therefore advance exactly once per appended row and match the
   * ListIndex sent with that row's button.
   */
  @Override
  public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder builder,
      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
    builder.append("DalnoRia/admin.ui");
    // The editor content is nested inside the shell's #ContentContainer, so the shell must be
    // appended first.
    builder.append("#ContentContainer", "DalnoRia/admin_player_editor.ui");

    builder.set("#PageTitle.Text", "Editing: " + this.targetName);

    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSkills",
        EventData.of("Button", "NavSkills"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavAddSkill",
        EventData.of("Button", "NavAddSkill"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavPlayers",
        EventData.of("Button", "NavPlayers"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavInfo",
        EventData.of("Button", "NavInfo"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavSettings",
        EventData.of("Button", "NavSettings"), false);
    // The item browser button sends "NavBrowser", not its element's name; handleDataEvent matches
    // on that value.
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavItemBrowser",
        EventData.of("Button", "NavBrowser"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NavMobBrowser",
        EventData.of("Button", "NavMobBrowser"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
        EventData.of("Button", "Close"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BackToPlayers",
        EventData.of("Button", "Back"), false);
    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleNotificationsButton",
        EventData.of("Button", "ToggleNotifications"), false);

    // PlayerData is read by UUID, so both lists are built whether or not the target is online.
    PlayerData data = this.skillManager.getPlayerData(this.targetUuid);
    List<SkillDefinition> skills = new ArrayList<>(this.skillManager.getSkills());
    // A copy is sorted so the manager's own collection is left untouched, giving rows an
    // alphabetical order that the ListIndex values depend on until the page is rebuilt.
    skills.sort(Comparator.comparing(SkillDefinition::getDisplayName));

    int i = 0;
    for (SkillDefinition skill : skills) {
      String entryId = "#SkillList[" + i + "]";
      builder.append("#SkillList", "DalnoRia/admin_player_skill_entry.ui");

      builder.set(entryId + " #SkillName.Text", Objects.requireNonNull(skill.getDisplayName()));

      long xp = data.getExperience(skill.getId());
      int level = data.getLevel(skill);
      builder.set(entryId + " #LevelInfo.Text", "Lvl " + level + " (" + xp + " XP)");
      builder.set(entryId + " #XpInput.Value", Objects.requireNonNull(String.valueOf(xp)));

      // The "@XpValue" entry names the input element rather than a literal; handleDataEvent parses
      // what arrives under that key as a long, so it must carry the input's text at click time.
      // SkillId and ListIndex let the handler save the right skill and patch only this row.
      eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
          entryId + " #SaveButton",
          EventData.of("Button", "SetXp")
              .append("SkillId", skill.getId())
              .append("ListIndex", String.valueOf(i))
              .append("@XpValue", entryId + " #XpInput.Value"),
          false);

      i++;
    }


    // The target counts as online only when the universe has a PlayerRef for them whose entity ref
    // has a store holding a Player component. Otherwise statsLoaded stays false and every stat row
    // is built from saved data.
    PlayerRef targetRef = Universe.get().getPlayer(this.targetUuid);

    boolean statsLoaded = false;
    Ref<EntityStore> trRef = null;
    Store<EntityStore> targetStore = null;
    Player targetPlayer = null;

    if (targetRef != null) {
      trRef = targetRef.getReference();
      if (trRef != null && trRef.getStore() != null) {
        targetStore = trRef.getStore();
        targetPlayer = targetStore.getComponent(trRef, Player.getComponentType());
      }
      if (targetPlayer != null) {
        statsLoaded = true;
      }
    }

    // Each name is looked up in the entity stat asset map. A name found there is edited as a max
    // override, and a name not found is treated as a plugin custom stat.
    String[] statsToShow = new String[]{
        "Health", "Stamina", "Mana", "Oxygen",
        "mining_speed", "strength", "defense", "crit_chance",
        "crit_damage", "vampirism", "crafting_proficiency", "stamina_regen",
        "dalnoria:movement_speed", "dalnoria:durability_modifier", "dalnoria:bonus_drop_chance"
    };

    int s = 0;

    // The stat map is read from the target's own store, not the admin's store passed in.
    EntityStatMap entityStatMap = (statsLoaded && targetStore != null && trRef != null)
        ? targetStore.getComponent(trRef, EntityStatsModule.get().getEntityStatMapComponentType())
        : null;

    for (String statName : statsToShow) {

      // A negative index means the name is not a registered entity stat type.
      int statIndex = EntityStatType.getAssetMap().getIndex(statName);
      EntityStatValue val = null;

      if (statsLoaded && entityStatMap != null && statIndex >= 0) {
        val = entityStatMap.get(statIndex);
      }

      if (val != null) {
        String entryId = "#StatsList[" + s + "]";
        builder.append("#StatsList", "DalnoRia/admin_player_stat_entry.ui");

        // The current amount is rebuilt from the fraction and the max and truncated to int: 0.5 of
        // a max of 120 shows 60.
        int currentVal = (int) (val.asPercentage() * val.getMax());

        // The input is filled with the value saved under manual_bonus_ plus the stat name,
        // truncated to int, not with the live max.
        double storedBonus = data.getCustomStat("manual_bonus_" + statName);

        builder.set(entryId + " #StatName.Text", statName + " (Online)");
        builder.set(entryId + " #ValueInfo.Text",
            "Curr: " + currentVal + " / Max: " + (int) val.getMax() + " (Bonus: " + (int) storedBonus
                + ")");

        builder.set(entryId + " #ValueInput.Value", String.valueOf((int) storedBonus));

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
            entryId + " #SetButton",
            EventData.of("Button", "SetStat")
                .append("StatName", statName)
                .append("ListIndex", String.valueOf(s))
                .append("@StatValue", entryId + " #ValueInput.Value"),
            false);
        s++;
        continue;
      }

      // Registered stat without a live value: the target is offline, or online but without a stat
      // map or this stat. In that second case the label still says Online.
      if (statIndex >= 0) {
        String entryId = "#StatsList[" + s + "]";
        builder.append("#StatsList", "DalnoRia/admin_player_stat_entry.ui");

        double storedBonus = data.getCustomStat("manual_bonus_" + statName);

        // The config default is for display only; with no config, or no entry for the name, it
        // shows 0.
        double globalDefault = 0.0;
        if (skillManager.getConfig() != null) {
          globalDefault = skillManager.getConfig().getDefaultStats()
              .getOrDefault(statName, 0.0);
        }

        String suffix = statsLoaded ? " (Online)" : " (Offline)";
        builder.set(entryId + " #StatName.Text", statName + suffix);

        builder.set(entryId + " #ValueInfo.Text",
            "Default: " + (int) globalDefault + " | Bonus: " + (int) storedBonus);

        builder.set(entryId + " #ValueInput.Value", String.valueOf((int) storedBonus));

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
            entryId + " #SetButton",
            EventData.of("Button", "SetStat")
                .append("StatName", statName)
                .append("ListIndex", String.valueOf(s))
                .append("@StatValue", entryId + " #ValueInput.Value"),
            false);
        s++;
        continue;
      }

      // Not a native entity stat: shown and edited as a plugin custom stat
      String entryId = "#StatsList[" + s + "]";
      builder.append("#StatsList", "DalnoRia/admin_player_stat_entry.ui");

      // Custom stats are read under the plain stat name, without the manual_bonus_ prefix used by
      // entity-stat rows.
      double customVal = data.getCustomStat(statName);
      // Only the "dalnoria:" prefix is stripped. The labels below override the name for a few
      // known keys.
      String displayName = statName.replace("dalnoria:", "");

      // mining_speed is matched with and without the prefix. Other names only get their first
      // letter capitalised, so crit_chance shows as Crit_chance and an empty name is left as is.
      if (statName.equals("dalnoria:mining_speed") || statName.equals("mining_speed")) {
        displayName = "Block Break Speed";
      } else if (statName.equals("dalnoria:durability_modifier")) {
        displayName = "Durability Modifier";
      } else if (statName.equals("dalnoria:bonus_drop_chance")) {
        displayName = "Bonus Drop Chance";
      } else {
        if (displayName.length() > 0) {
          displayName = displayName.substring(0, 1).toUpperCase() + displayName.substring(1);
        }
      }

      builder.set(entryId + " #StatName.Text", displayName);

      // Three decimals keep small multipliers readable: 1.25 shows as Value: 1.250, while the
      // input gets Double's own text, 1.25.
      builder.set(entryId + " #ValueInfo.Text", String.format("Value: %.3f", customVal));

      builder.set(entryId + " #ValueInput.Value", String.valueOf(customVal));

      // Custom rows send SetCustomStat, which saves under the plain name, whereas entity rows send
      // SetStat.
      eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
          entryId + " #SetButton",
          EventData.of("Button", "SetCustomStat")
              .append("StatName", statName)
              .append("ListIndex", String.valueOf(s))
              .append("@StatValue", entryId + " #ValueInput.Value"),
          false);
      s++;
    }
  }

  /**
   * Each event carries one Button value. The navigation and toggle branches return, and the edit
   * branches match different button values, so at most one branch acts per event. The admin's own
   * Player and PlayerRef must exist on the passed ref, or the event is ignored.
   */
  @Override
  public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
      @Nonnull EditorData data) {
    super.handleDataEvent(ref, store, data);

    Player player = store.getComponent(ref, Player.getComponentType());
    if (player == null) {
      return;
    }
    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
    if (playerRef == null) {
      return;
    }

    // Each navigation opens a new page instance that shares the same SkillManager; this page hands
    // over no other state.
    if ("NavSkills".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminSkillsPage(playerRef, this.skillManager, "Skills"));
      return;
    }
    if ("NavAddSkill".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminSkillEditorPage(playerRef, this.skillManager, null));
      return;
    }
    if ("NavPlayers".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminPlayersPage(playerRef, this.skillManager));
      return;
    }
    if ("NavInfo".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminInfoPage(playerRef, this.skillManager));
      return;
    }
    if ("NavSettings".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminSettingsPage(playerRef, this.skillManager));
      return;
    }
    if ("NavBrowser".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminItemSearchPage(playerRef, this.skillManager, ""));
      return;
    }
    if ("NavMobBrowser".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminMobSearchPage(playerRef, this.skillManager, ""));
      return;
    }
    // Close clears the custom page instead of opening another.
    if ("Close".equals(data.button)) {
      player.getPageManager().setPage(ref, store, Page.None);
      return;
    }
    if ("Back".equals(data.button)) {
      player.getPageManager().openCustomPage(ref, store,
          new AdminPlayersPage(playerRef, this.skillManager));
      return;
    }

    if ("ToggleNotifications".equals(data.button)) {
      // The flag is flipped in memory before the asynchronous save, so the chat message and the
      // saved data agree; the page is then reopened for the same target.
      PlayerData pData = this.skillManager.getPlayerData(this.targetUuid);
      boolean newState = !pData.isShowXpNotifications();
      pData.setShowXpNotifications(newState);

      CompletableFuture.runAsync(() -> this.skillManager.savePlayerData(this.targetUuid));

      player.sendMessage(
          Message.raw("XP Notifications set to: " + (newState ? "ON" : "OFF")));

      player.getPageManager().openCustomPage(ref, store,
          new AdminPlayerEditorPage(playerRef, this.skillManager, this.targetUuid, this.targetName));
      return;
    }

    // An unknown skill id does nothing visible, while a missing XP value is reported as an error.
    if ("SetXp".equals(data.button) && data.skillId != null) {
      SkillDefinition skill = this.skillManager.getSkill(data.skillId);
      if (skill != null && data.xpValue != null) {
        try {
          // Only a plain integer parses: "1500" works, but "1,500" or "1.5" throws and is reported
          // without changing anything.
          long newXp = Long.parseLong(data.xpValue);

          PlayerData pData = this.skillManager.getPlayerData(this.targetUuid);
          pData.setExperience(skill.getId(), newXp);

          // Saving runs on another thread after the in-memory change, so this handler does not
          // wait on storage.
          CompletableFuture.runAsync(() -> this.skillManager.savePlayerData(this.targetUuid));

          // Live stats are recalculated only if the target is online; for an offline target only
          // the saved XP changes.
          PlayerRef targetRef = Universe.get().getPlayer(this.targetUuid);
          if (targetRef != null) {
            Ref<EntityStore> trRef = targetRef.getReference();
            if (trRef != null) {
              Store<EntityStore> targetStore = trRef.getStore();
              if (targetStore != null) {
                LevelUpUtil.recalculateStats(this.skillManager, targetStore, targetRef);
              }
            }
          }
          player.sendMessage(Message.raw("XP updated to " + newXp));

          if (data.listIndex != null) {
            // The level is computed again from the stored XP so the row's Lvl text matches the
            // value just set.
            int newLevel = pData.getLevel(skill);

            UICommandBuilder update = new UICommandBuilder();
            // ListIndex is spliced into the selector as sent, so it must be the row number
            // assigned in build.
            String entryId = "#SkillList[" + data.listIndex + "]";
            update.set(entryId + " #LevelInfo.Text", "Lvl " + newLevel + " (" + newXp + " XP)");
            update.set(entryId + " #XpInput.Value", String.valueOf(newXp));

            sendUpdate(update, new UIEventBuilder(), false);
          } else {
            player.getPageManager().openCustomPage(ref, store,
                new AdminPlayerEditorPage(playerRef, this.skillManager, this.targetUuid,
                    this.targetName));
          }

        } catch (NumberFormatException e) {
          player.sendMessage(
              Message.raw("Invalid XP number: '" + data.xpValue + "'"));
        }
      } else {
        if (data.xpValue == null) {
          player.sendMessage(Message.raw("Error: XP value was null."));
        }
      }
    }

    // Custom stats are parsed as double and keep fractions such as 0.15, unlike SetStat's float
    // and the int display of entity rows.
    if ("SetCustomStat".equals(data.button) && data.statName != null && data.statValue != null) {
      try {
        double newVal = Double.parseDouble(data.statValue);

        PlayerData pData = this.skillManager.getPlayerData(this.targetUuid);
        pData.setCustomStat(data.statName, newVal);

        CompletableFuture.runAsync(() -> this.skillManager.savePlayerData(this.targetUuid));

        // Any name containing "speed" triggers a movement-speed refresh on the live target. This
        // includes both mining_speed and dalnoria:movement_speed.
        if (data.statName.contains("speed")) {
          PlayerRef targetRef = Universe.get().getPlayer(this.targetUuid);
          if (targetRef != null) {
            Ref<EntityStore> trRef = targetRef.getReference();
            if (trRef != null) {
              Store<EntityStore> targetStore = trRef.getStore();
              if (targetStore != null) {
                LevelUpUtil.updateMovementSpeed(this.skillManager, targetStore, targetRef);
              }
            }
          }
        }

        player.sendMessage(Message.raw("Set Custom " + data.statName + ": " + newVal));
        if (data.listIndex != null) {
          UICommandBuilder update = new UICommandBuilder();
          String entryId = "#StatsList[" + data.listIndex + "]";
          update.set(entryId + " #ValueInfo.Text", String.format("Value: %.3f", newVal));
          update.set(entryId + " #ValueInput.Value", String.valueOf(newVal));
          sendUpdate(update, new UIEventBuilder(), false);
        } else {
          player.getPageManager().openCustomPage(ref, store,
              new AdminPlayerEditorPage(playerRef, this.skillManager, this.targetUuid, this.targetName));
        }

      } catch (NumberFormatException e) {
        player.sendMessage(
            Message.raw("Invalid number: '" + data.statValue + "'"));
      }
      return;
    }

    if ("SetStat".equals(data.button) && data.statName != null && data.statValue != null) {
      try {
        // Parsed as float to match the stat map's values; "150" and "150.5" both parse.
        float newVal = Float.parseFloat(data.statValue);

        PlayerData pData = this.skillManager.getPlayerData(this.targetUuid);
        // The target max is saved under the key the row shows and LevelUpUtil.applyManualBonuses
        // re-applies, before any live change, so it is kept even when the target is offline.
        pData.setCustomStat("manual_bonus_" + data.statName, newVal);

        CompletableFuture.runAsync(() -> this.skillManager.savePlayerData(this.targetUuid));

        // For a name that is not a registered stat type, the value is still saved, but the page is
        // simply rebuilt.
        int statIndex = EntityStatType.getAssetMap().getIndex(data.statName);
        if (statIndex >= 0) {
          PlayerRef targetRef = Universe.get().getPlayer(this.targetUuid);

          EntityStatValue val = null;
          boolean online = false;

          if (targetRef != null) {
            // The target's reference is looked up in the target's own store, which may be another
            // world's than the admin's.
            Ref<EntityStore> trRef = targetRef.getReference();
            EntityStatMap entityStatMap = trRef == null ? null : trRef.getStore().getComponent(trRef,
                EntityStatsModule.get().getEntityStatMapComponentType());

            if (entityStatMap != null) {
              val = entityStatMap.get(statIndex);
              if (val != null) {
                online = true;

                try {
                  // The modifier key is per stat and lowercased, so "Health" and "health" share
                  // one override, and setting it again replaces the modifier instead of stacking.
                  String key = "dalnoria_admin_override_" + data.statName.toLowerCase();
                  // oldMax is read before removal, so the message shows the max as it was, with
                  // any earlier override included.
                  float oldMax = val.getMax();

                  // Drop any earlier override so the new modifier lifts max exactly to the target
                  entityStatMap.removeModifier(statIndex, key);

                  float currentMaxWithoutOverride = val.getMax();
                  // With the override removed, suppose the max is 100: a target of 150 gives a
                  // bonus of 50 and a target of 80 gives -30, so the additive MAX modifier lands
                  // on the target either way.
                  float neededBonus = newVal - currentMaxWithoutOverride;

                  StaticModifier mod = new StaticModifier(Modifier.ModifierTarget.MAX,
                      StaticModifier.CalculationType.ADDITIVE, neededBonus);

                  entityStatMap.putModifier(statIndex, key, mod);

                  // The current value is set to the target as well, so the stat is full at its new
                  // max.
                  entityStatMap.setStatValue(statIndex, newVal);

                  float newMax = val.getMax();
                  player.sendMessage(Message.raw(
                      "Set " + data.statName + ": " + oldMax + " -> " + newMax + " (Target: "
                          + newVal + ")"));

                  // For Stamina the current value is set a second time, to the max read back after
                  // the modifier is applied.
                  if (data.statName.equalsIgnoreCase("Stamina")) {
                    entityStatMap.setStatValue(statIndex, newMax);
                  }
                } catch (Exception e) {
                  player.sendMessage(
                      Message.raw("Error setting Max Stat: " + e.getMessage()));
                }
              }
            }
          } else {
            // This message is sent only when the target is not in the universe. An online target
            // without a stat map or this stat gets no message and falls through to the stored
            // display below.
            player.sendMessage(Message.raw(
                "Saved offline override for " + data.statName + ": " + newVal));
          }

          if (data.listIndex != null) {
            UICommandBuilder update = new UICommandBuilder();
            String entryId = "#StatsList[" + data.listIndex + "]";

            // The online row drops the Bonus part that build shows and puts the live max in the
            // input.
            if (online && val != null) {
              int currentVal = (int) (val.asPercentage() * val.getMax());
              update.set(entryId + " #ValueInfo.Text",
                  "Curr: " + currentVal + " / Max: " + (int) val.getMax());
              update.set(entryId + " #ValueInput.Value", String.valueOf((int) val.getMax()));
            } else {
              double storedOverride = pData.getCustomStat("manual_bonus_" + data.statName);
              // A saved value of zero or less shows as Default and resets the input to 0; 120.7
              // shows as 120.
              String displayVal =
                  storedOverride > 0.0 ? String.valueOf((int) storedOverride) : "Default";
              update.set(entryId + " #ValueInfo.Text", "Target Max: " + displayVal);
              update.set(entryId + " #ValueInput.Value",
                  storedOverride > 0.0 ? String.valueOf((int) storedOverride) : "0");
            }
            sendUpdate(update, new UIEventBuilder(), false);
          } else {
            player.getPageManager().openCustomPage(ref, store,
                new AdminPlayerEditorPage(playerRef, this.skillManager, this.targetUuid,
                    this.targetName));
          }
        } else {
          player.getPageManager().openCustomPage(ref, store,
              new AdminPlayerEditorPage(playerRef, this.skillManager, this.targetUuid,
                  this.targetName));
        }

      } catch (NumberFormatException e) {
        player.sendMessage(
            Message.raw("Invalid Stat number: '" + data.statValue + "'"));
      }
    }
  }


  /**
   * Each field is filled from the event key of the same name and stays null when an event omits
   * it, which is why every branch checks the fields it needs. ListIndex arrives as text and is
   * only used inside selectors.
   */
  public static class EditorData {

    public String button;
    public String skillId;
    public String xpValue;
    public String statName;
    public String statValue;
    public String listIndex;

    /**
     * Keys must match the EventData keys used in build exactly, including the @ prefix on the two
     * input values.
     */
    @Nonnull
    public static final BuilderCodec<EditorData> CODEC = BuilderCodec.builder(EditorData.class, EditorData::new)
        .addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
        .addField(new KeyedCodec<>("SkillId", Codec.STRING),
            (d, v) -> d.skillId = v, d -> d.skillId)
        .addField(new KeyedCodec<>("@XpValue", Codec.STRING),
            (d, v) -> d.xpValue = v, d -> d.xpValue)
        .addField(new KeyedCodec<>("StatName", Codec.STRING),
            (d, v) -> d.statName = v, d -> d.statName)
        .addField(new KeyedCodec<>("@StatValue", Codec.STRING),
            (d, v) -> d.statValue = v, d -> d.statValue)
        .addField(new KeyedCodec<>("ListIndex", Codec.STRING), (d, v) -> d.listIndex = v,
            d -> d.listIndex)
        .build();
  }
}
