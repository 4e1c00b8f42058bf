/*
 * Starts the skills plugin. setup builds one SkillManager and hands that same instance to every
 * command, entity system and listener it registers, so all of them read and write shared player
 * skill data. Static maps hold the item and model assets from the latest asset-load events and a
 * Float per player UUID in ORIGINAL_SPEEDS, and the static instance gives other code access to the
 * plugin. On connect the player's name is stored, and one second later, on the world thread, stats
 * are recalculated and the HUD is registered. Shutdown saves all skill data.
 */
package com.dalnoria;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.commands.SkillsAdminCommand;
import com.dalnoria.commands.SkillsCommand;
import com.dalnoria.commands.SkillsToggleBarCommand;
import com.dalnoria.commands.SkillsToggleCommand;
import com.dalnoria.events.BlockBreakSystem;
import com.dalnoria.events.CombatSystem;
import com.dalnoria.events.LivingEntityUseBlockListener;
import com.dalnoria.events.MobKillSystem;
import com.dalnoria.events.PlaceBlockSystem;
import com.dalnoria.events.PlayerChatSystem;
import com.dalnoria.events.PlayerInteractSystem;
import com.dalnoria.events.SkillCraftingSystem;
import com.dalnoria.events.SkillCraftingXpSystem;
import com.dalnoria.events.SkillDamageSystem;
import com.dalnoria.events.SprintingSystem;
import com.dalnoria.events.TimedCraftingSystem;
import com.dalnoria.manager.SkillManager;
import com.dalnoria.util.LevelUpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class DalnoRia extends JavaPlugin {
    /**
     * Shared logger for the plugin; RequirementTypeAdapter also writes its warnings through it.
     */
    public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Set in the constructor, so getInstance returns null until the server has constructed the
     * plugin, and a later construction would replace it.
     */
    private static DalnoRia instance;

    private SkillManager skillManager;
    private TimedCraftingSystem timedCraftingSystem;

    /**
     * These start as empty maps, and the asset-load handlers below reassign the fields to whatever
     * map each load event returns, so lookups before the first event see nothing.
     */
    public static Map<String, Item> ITEMS = new HashMap<>();
    public static Map<String, ModelAsset> MODELS = new HashMap<>();

    /**
     * A ConcurrentHashMap, so the disconnect handler can remove entries while other code reads or
     * writes the map without extra locking.
     */
    public static final Map<UUID, Float> ORIGINAL_SPEEDS = new ConcurrentHashMap<>();

    public DalnoRia(@Nonnull JavaPluginInit init) {
        super(init);
        DalnoRia.instance = this;
    }

    public static DalnoRia getInstance() {
        return instance;
    }

    public SkillManager getSkillManager() {
        return skillManager;
    }

    @Override
    protected void setup() {
        LOGGER.at(java.util.Objects.requireNonNull(Level.INFO)).log("DalnoRia v1.1.1 initializing...");

        // Initialize API
        com.dalnoria.hud.HudHelper.init();

        // Verify assets
        verifyAsset("Common/UI/Custom/Status.ui");
        verifyAsset("Common/UI/Custom/DalnoRia/XPFill.png");
        verifyAsset("Common/UI/Custom/DalnoRia/dalnoria_styles.ui");

        // Created before any command or system because every constructor below takes this
        // instance, so none of them builds its own.
        this.skillManager = new SkillManager();
        // Kept in a field, unlike the other systems, because onPlayerDisconnect must reach it to
        // drop a leaving player.
        this.timedCraftingSystem = new TimedCraftingSystem(this.skillManager);

        // Asset-load listeners are filtered by asset class, so Item loads reach only
        // onItemAssetLoad and ModelAsset loads only onModelAssetLoad.
        this.getEventRegistry().register(LoadedAssetsEvent.class, Item.class, DalnoRia::onItemAssetLoad);
        this.getEventRegistry().register(LoadedAssetsEvent.class, ModelAsset.class, DalnoRia::onModelAssetLoad);
        // Bound to this instance rather than static because both handlers use skillManager or
        // timedCraftingSystem.
        this.getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);
        this.getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);

        // All four commands receive the same shared manager.
        this.getCommandRegistry().registerCommand(new SkillsCommand(this.skillManager));
        this.getCommandRegistry().registerCommand(new SkillsToggleCommand(this.skillManager));
        this.getCommandRegistry().registerCommand(new SkillsAdminCommand(this.skillManager));
        this.getCommandRegistry().registerCommand(new SkillsToggleBarCommand(this.skillManager));

        this.getEntityStoreRegistry().registerSystem(new BlockBreakSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new MobKillSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new PlaceBlockSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new SprintingSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(java.util.Objects.requireNonNull(this.timedCraftingSystem));
        this.getEntityStoreRegistry().registerSystem(new SkillDamageSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new SkillCraftingSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new SkillCraftingXpSystem(this.skillManager));

        this.getEntityStoreRegistry().registerSystem(new CombatSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.events.MagneticPickupSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.events.MovementStateSystem(this.skillManager));
        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.events.UseBlockSystem(this.skillManager));

        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.systems.MiningSpeedSystem());
        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.systems.ProficiencyCraftingSystem());

        // Combat Attribute Systems
        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.systems.StatCombatSystem());
        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.systems.StaminaRegenSystem());
        this.getEntityStoreRegistry().registerSystem(new com.dalnoria.systems.PlayerDeathSystem(this.skillManager));

        // These three register themselves through static helpers given the plugin and the manager,
        // not through the entity store registry.
        PlayerChatSystem.register(this, this.skillManager);
        PlayerInteractSystem.register(this, this.skillManager);
        LivingEntityUseBlockListener.register(this, this.skillManager);

        LOGGER.at(java.util.Objects.requireNonNull(Level.INFO)).log("DalnoRia initialized successfully.");
    }

    @Override
    protected void shutdown() {
        LOGGER.at(java.util.Objects.requireNonNull(Level.INFO)).log("DalnoRia shutting down...");
        // Null only when setup never reached the point of creating the manager, for example if
        // shutdown follows a setup that failed early.
        if (this.skillManager != null) {
            this.skillManager.saveAll();
        }
    }

    private static void onItemAssetLoad(LoadedAssetsEvent<String, Item, DefaultAssetMap<String, Item>> event) {
        // Each item load event replaces the whole static map with the store's map; nothing is
        // merged with the previous contents.
        ITEMS = event.getAssetMap().getAssetMap();
    }

    private static void onModelAssetLoad(LoadedAssetsEvent<String, ModelAsset, DefaultAssetMap<String, ModelAsset>> event) {
        // Same swap as for items, for model assets.
        MODELS = event.getAssetMap().getAssetMap();
    }

    private void onPlayerConnect(PlayerConnectEvent event) {
        // Both components come from the event's holder, and if either is missing the handler does
        // nothing, not even the name update.
        Player player = event.getHolder().getComponent(Player.getComponentType());
        UUIDComponent uuidComp = event.getHolder().getComponent(UUIDComponent.getComponentType());

        if (player != null && uuidComp != null) {
            // Update name
            this.skillManager.getPlayerData(uuidComp.getUuid()).setPlayerName(player.getDisplayName());

            // Recalculate stats and register HUD after a short delay
            PlayerRef playerRef = Universe.get().getPlayer(uuidComp.getUuid());
            // If the Universe does not know the PlayerRef yet at connect time, this handler never
            // sets up stats or the HUD.
            if (playerRef != null) {
                // Runs one second later on the server's shared scheduled executor, not on the
                // world thread, so this block only resolves references and hands the real work to
                // the world.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    // The player may have left during the delay; an invalid ref logs a warning and
                    // skips setup.
                    if (playerRef.isValid()) {
                        try {
                            Ref<EntityStore> ref = playerRef.getReference();
                            if (ref != null && ref.isValid()) {
                                Store<EntityStore> store = ref.getStore();
                                if (store != null) {
                                    // Use world thread for stat operations
                                    World world = store.getExternalData().getWorld();
                                    if (world != null) {
                                        // Stat and HUD work is queued onto the owning world's
                                        // thread. The surrounding try covers only the lookup and
                                        // this hand-off, so anything thrown inside the queued task
                                        // is not caught here.
                                        world.execute(() -> {
                                            // Checked again because the world task runs later
                                            // still, and the player or entity reference may have
                                            // become invalid in between.
                                            if (playerRef.isValid() && ref.isValid()) {
                                                LOGGER.at(java.util.Objects.requireNonNull(Level.INFO))
                                                        .log("Recalculating stats for " + player.getDisplayName()
                                                                + " on connect.");
                                                // Recalculation comes first, then HUD registration,
                                                // both inside one world task so no other world work
                                                // runs between them.
                                                LevelUpUtil.recalculateStats(skillManager, store, playerRef);

                                                com.dalnoria.manager.HudManager.registerHud(player, playerRef,
                                                        skillManager);
                                                LOGGER.at(java.util.Objects.requireNonNull(Level.INFO))
                                                        .log("DEBUG: Scheduled HUD initialization executed for "
                                                                + playerRef.toString());
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Logs only the exception's toString, without a stack trace.
                            LOGGER.at(java.util.Objects.requireNonNull(Level.WARNING))
                                    .log("Failed to recalculate stats on connect: " + e.toString());
                        }
                    } else {
                        LOGGER.at(java.util.Objects.requireNonNull(Level.WARNING))
                                .log("DEBUG: Player invalid during scheduled HUD initialization");
                    }
                }, 1L, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Only clears per-player caches. A missing PlayerRef leaves the speed entry, the crafting
     * state and the HUD in place.
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        if (event.getPlayerRef() != null) {
            // Removing a UUID with no entry is harmless, so players who never got a speed recorded
            // need no check.
            ORIGINAL_SPEEDS.remove(event.getPlayerRef().getUuid());
            com.dalnoria.manager.HudManager.removePlayerHud(event.getPlayerRef().getUuid());
            // Null only if setup did not reach its construction.
            if (this.timedCraftingSystem != null)
                this.timedCraftingSystem.removePlayer(event.getPlayerRef().getUuid());
        }
    }

    private void verifyAsset(String path) {
        // Looked up through the plugin's class loader, which resolves the path from the classpath
        // root without a leading slash.
        java.net.URL url = this.getClass().getClassLoader().getResource(path);
        // Only logs the result; a missing asset never stops setup.
        if (url != null) {
            LOGGER.at(java.util.Objects.requireNonNull(Level.INFO)).log("DEBUG: Found asset at " + path);
        } else {
            LOGGER.at(java.util.Objects.requireNonNull(Level.WARNING)).log("DEBUG: FAILED to find asset at " + path);
        }

    }

}
