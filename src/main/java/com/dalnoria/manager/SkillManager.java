/*
 * Owns the skill definitions, the cached per-player progress and the plugin config, with files
 * kept under a skills_data folder. The constructor's order matters: the config loads first because
 * initStorage reads its storage type. Skills then come from skills.json, or from bundled defaults
 * (then hardcoded ones) when that file is absent or unreadable, and are written back. Player data
 * is loaded lazily into a concurrent map on first getPlayerData and written through the chosen
 * storage provider. Skill ids are lowercased on both register and lookup, so lookups ignore case.
 */
package com.dalnoria.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.dalnoria.api.RequirementType;
import com.dalnoria.api.RequirementTypeAdapter;
import com.dalnoria.api.SkillDefinition;
import com.dalnoria.api.SkillRequirement;
import com.dalnoria.api.SkillTrigger;
import com.dalnoria.api.TriggerType;
import com.dalnoria.api.TriggerTypeAdapter;
import com.dalnoria.api.unlock.SkillUnlock;
import com.dalnoria.api.unlock.UnlockType;
import com.dalnoria.api.unlock.UnlockTypeAdapter;
import com.dalnoria.data.DalnoRiaConfig;
import com.dalnoria.data.PlayerData;
import com.dalnoria.storage.IStorageProvider;
import com.dalnoria.storage.JsonStorageProvider;
import com.dalnoria.storage.SqlStorageProvider;
import com.dalnoria.util.LevelUpUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SkillManager {

    /**
     * Cache of players looked up so far; entries are added on first lookup and nothing in this
     * class removes them.
     */
    private final Map<UUID, PlayerData> playerDataMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the lowercased skill id.
     */
    private final Map<String, SkillDefinition> skills = new ConcurrentHashMap<>();
    private final Gson gson;
    private final Path dataFolder;
    /**
     * Assigned by loadConfig; non-null once the constructor has run.
     */
    private DalnoRiaConfig config;

    /**
     * Replaced whenever initStorage runs; the previous provider is shut down first.
     */
    private IStorageProvider storage;

    public SkillManager() {
        // The same Gson instance is handed to the storage providers, so the three registered enum
        // adapters apply to skills, config and player data alike.
        GsonBuilder builder = new GsonBuilder().setPrettyPrinting();
        builder.registerTypeAdapter(TriggerType.class, new TriggerTypeAdapter());
        builder.registerTypeAdapter(RequirementType.class, new RequirementTypeAdapter());
        builder.registerTypeAdapter(UnlockType.class, new UnlockTypeAdapter());
        this.gson = builder.create();
        // A relative path, resolved against the process's working directory.
        this.dataFolder = Paths.get("skills_data");

        try {
            // A failure here is only printed; later file writes into the folder would then fail
            // and print in turn.
            if (!Files.exists(dataFolder)) {
                Files.createDirectories(dataFolder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Config must load before initStorage, which reads its storage section.
        loadConfig(); // Load config first
        initStorage();
        // loadSkills returns false only when skills.json is missing or an IOException occurs. A
        // file that parses to nothing still counts as loaded, so defaults are not recreated.
        boolean skillsLoaded = loadSkills(); // Load skills
        if (!skillsLoaded) {
            createDefaultSkills();
            saveSkills();
        }
    }

    private void initStorage() {
        // The field is null during construction, so this shutdown matters only when storage is
        // reinitialized.
        if (storage != null) {
            try {
                storage.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Uppercasing lets "json" match; any other value, including a typo, selects the SQL
        // provider.
        String type = config.getStorage().getType().toUpperCase();
        if ("JSON".equals(type)) {
            storage = new JsonStorageProvider(dataFolder, gson);
        } else {
            // Default to SQL for any other value
            storage = new SqlStorageProvider(config.getStorage(), gson);
        }
        try {
            storage.init();
            System.out.println("DalnoRia Storage initialized: " + type);
        } catch (Exception e) {
            // On failure the in-memory config type is switched to JSON; it reaches disk only if
            // saveConfig runs later.
            System.err.println("Failed to initialize storage " + type + ". Falling back to JSON.");
            e.printStackTrace();
            // Fallback
            config.getStorage().setType("JSON");
            storage = new JsonStorageProvider(dataFolder, gson);
            try {
                storage.init();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void createDefaultSkills() {
        // Reads the skills list bundled on the classpath. A missing resource, an empty list or any
        // exception falls through to the hardcoded skills below.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/skills.json")) {
            if (is != null) {
                try (Reader reader = new InputStreamReader(is)) {
                    Type listType = new TypeToken<Collection<SkillDefinition>>(){}.getType();
                    Collection<SkillDefinition> defaultSkills = gson.fromJson(reader, listType);
                    
                    if (defaultSkills != null && !defaultSkills.isEmpty()) {
                        for (SkillDefinition skill : defaultSkills) {
                            skill.validate();
                            // Triggers and requirements of type NONE are stripped after
                            // validation, the same way as in loadSkills.
                            if (skill.getTriggers() != null) skill.getTriggers().removeIf(t -> t.getType() == TriggerType.NONE);
                            if (skill.getRequirements() != null) skill.getRequirements().removeIf(r -> r.getType() == RequirementType.NONE);
                            registerSkill(skill);
                        }
                        System.out.println("Loaded " + defaultSkills.size() + " default skills from resources.");
                        return;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to load default skills from resources: " + e.getMessage());
            e.printStackTrace();
        }

        // Fallback: Hardcoded defaults if resource loading fails
        System.out.println("Falling back to hardcoded default skills.");
        // Registers four built-in skills: woodcutting, mining, agility and crafting.
        createWoodcuttingSkill();
        createMiningSkill();
        createAgilitySkill();
        createCraftingSkill();
    }

    private void createWoodcuttingSkill() {
        SkillDefinition woodcutting = new SkillDefinition("woodcutting", "Woodcutting");
        // Base XP and multiplier keep their SkillDefinition defaults here, unlike agility and
        // crafting.
        woodcutting.setMaxLevel(99);

        // Trigger: Base XP
        SkillTrigger trigger = new SkillTrigger(TriggerType.BLOCK_BREAK);
        // Keys are block ids; values are the XP granted for breaking one such block.
        trigger.addXpValue("Wood_Oak_Trunk", 25);
        trigger.addXpValue("Wood_Oak_Trunk_Full", 25);
        trigger.addXpValue("Wood_Birch_Trunk", 35);
        trigger.addXpValue("Wood_Birch_Trunk_Full", 35);
        trigger.addXpValue("Wood_Spruce_Trunk", 45);
        trigger.addXpValue("Wood_Palm_Trunk", 40);
        trigger.addXpValue("Wood_Palm_Trunk_Full", 40);
        trigger.addXpValue("Wood_Acacia_Trunk", 50);
        trigger.addXpValue("Wood_Redwood_Trunk", 60);
        trigger.addXpValue("Wood_Redwood_Trunk_Full", 60);
        trigger.addXpValue("Wood_Baobab_Trunk", 70);
        trigger.addXpValue("Wood_Jungle_Trunk", 55);
        trigger.addXpValue("Wood_Jungle_Trunk_Full", 55);
        trigger.addXpValue("Wood_Ironwood_Trunk", 80);
        woodcutting.addTrigger(trigger);

        // Requirement: Axe or Hatchet
        SkillRequirement req = new SkillRequirement(RequirementType.ITEM_IN_HAND);
        req.setAllowList(List.of("Hatchet", "Axe"));
        req.setDenyList(List.of("Pickaxe"));
        woodcutting.addRequirement(req);

        // Lock tools behind levels
        woodcutting.addLockedItem("Tool_Hatchet_Crude", 1);
        woodcutting.addLockedItem("Tool_Hatchet_Wood", 5);
        woodcutting.addLockedItem("Tool_Hatchet_Stone", 10);
        woodcutting.addLockedItem("Tool_Hatchet_Iron", 20);
        woodcutting.addLockedItem("Tool_Hatchet_Cobalt", 30);
        woodcutting.addLockedItem("Tool_Hatchet_Thorium", 50);
        woodcutting.addLockedItem("Weapon_Axe_Iron", 20);
        woodcutting.addLockedItem("Weapon_Axe_Cobalt", 30);

        // Unlock: Magnet at 15
        SkillUnlock magnet = new SkillUnlock();
        magnet.setType(UnlockType.MECHANIC);
        magnet.setTarget("MAGNETIC_PICKUP");
        magnet.setLevel(15);
        woodcutting.addUnlock(magnet);

        registerSkill(woodcutting);
    }

    private void createMiningSkill() {
        SkillDefinition mining = new SkillDefinition("mining", "Mining");
        mining.setMaxLevel(99);

        SkillTrigger trigger = new SkillTrigger(TriggerType.BLOCK_BREAK);
        trigger.addXpValue("Rock_Stone", 5);
        trigger.addXpValue("Rock_Limestone", 5);
        trigger.addXpValue("Rock_Marble", 5);
        trigger.addXpValue("Rock_Granite", 5);
        trigger.addXpValue("Rock_Basalt", 5);
        trigger.addXpValue("Ore_Copper_Stone", 15);
        trigger.addXpValue("Ore_Copper_Basalt", 15);
        trigger.addXpValue("Ore_Iron_Stone", 30);
        trigger.addXpValue("Ore_Iron_Basalt", 30);
        trigger.addXpValue("Ore_Coal_Stone", 10);
        trigger.addXpValue("Ore_Coal_Basalt", 10);
        trigger.addXpValue("Ore_Gold_Stone", 50);
        trigger.addXpValue("Ore_Gold_Basalt", 50);
        trigger.addXpValue("Ore_Silver_Stone", 40);
        trigger.addXpValue("Ore_Silver_Basalt", 40);
        trigger.addXpValue("Ore_Thorium_Stone", 100);
        trigger.addXpValue("Ore_Cobalt_Stone", 150);
        trigger.addXpValue("Ore_Mithril_Stone", 200);
        trigger.addXpValue("Ore_Adamantite_Stone", 300);
        trigger.addXpValue("Ore_Onyxium_Stone", 500);
        trigger.addXpValue("Ore_Prisma", 250);
        mining.addTrigger(trigger);

        // Requirement: Pickaxe
        SkillRequirement mineReq = new SkillRequirement(RequirementType.ITEM_IN_HAND);
        mineReq.setAllowList(List.of("Pickaxe"));
        mining.addRequirement(mineReq);

        // Lock tools behind levels
        mining.addLockedItem("Tool_Pickaxe_Crude", 1);
        mining.addLockedItem("Tool_Pickaxe_Wood", 5);
        mining.addLockedItem("Tool_Pickaxe_Copper", 10);
        mining.addLockedItem("Tool_Pickaxe_Iron", 20);
        mining.addLockedItem("Tool_Pickaxe_Mithril", 30);
        mining.addLockedItem("Tool_Pickaxe_Adamantite", 40);
        mining.addLockedItem("Tool_Pickaxe_Cobalt", 50);
        mining.addLockedItem("Tool_Pickaxe_Onyxium", 60);
        mining.addLockedItem("Tool_Pickaxe_Thorium", 70);

        // Unlocks
        SkillUnlock magnet = new SkillUnlock();
        magnet.setType(UnlockType.MECHANIC);
        magnet.setTarget("MAGNETIC_PICKUP");
        magnet.setLevel(15);
        mining.addUnlock(magnet);

        SkillUnlock speed = new SkillUnlock();
        speed.setType(UnlockType.STAT_BLOCKBREAK_SPEED);
        speed.setAmount(0.01); // 1% per level
        speed.setLevel(1);
        // With everyLevel set, the amount applies once per level starting from level 1.
        speed.setEveryLevel(true);
        mining.addUnlock(speed);

        registerSkill(mining);
    }

    private void createAgilitySkill() {
        SkillDefinition agility = new SkillDefinition("agility", "Agility");
        agility.setBaseXp(50);
        agility.setMultiplier(1.0);
        agility.setMaxLevel(100);

        // Trigger: Sprint
        SkillTrigger sprintTrigger = new SkillTrigger(TriggerType.SPRINT);
        sprintTrigger.setCooldown(1);
        sprintTrigger.setXpReward(10);
        agility.addTrigger(sprintTrigger);

        // Trigger: Jump
        SkillTrigger jumpTrigger = new SkillTrigger(TriggerType.JUMP);
        jumpTrigger.setXpReward(5);
        agility.addTrigger(jumpTrigger);

        // Unlock: Movement Speed
        SkillUnlock speed = new SkillUnlock();
        speed.setType(UnlockType.STAT_MOVEMENT_SPEED);
        speed.setAmount(0.005); // 0.5% per level
        speed.setLevel(1);
        speed.setEveryLevel(true);
        agility.addUnlock(speed);

        registerSkill(agility);
    }

    private void createCraftingSkill() {
        SkillDefinition crafting = new SkillDefinition("crafting", "Crafting");
        crafting.setBaseXp(50);
        crafting.setMultiplier(1.0);
        crafting.setMaxLevel(100);

        // Trigger: Craft Item
        SkillTrigger craftTrigger = new SkillTrigger(TriggerType.CRAFT_ITEM);
        craftTrigger.setXpReward(25);
        crafting.addTrigger(craftTrigger);

        registerSkill(crafting);
    }

    /**
     * Checks if the player has a specific mechanic unlocked via any skill.
     */
    public boolean hasMechanic(UUID uuid, String mechanic) {
        // Null arguments give false instead of an exception.
        if (uuid == null || mechanic == null) return false;
        
        // Looking up a UUID that has not been seen before loads or creates its data and caches it.
        PlayerData data = getPlayerData(uuid);
        if (data == null) return false;

        for (SkillDefinition skill : skills.values()) {
            if (skill == null) continue;
            
            int level = data.getLevel(skill);
            
            // Check explicit mechanics list
            Set<String> mechanics = skill.getMechanics();
            if (mechanics != null && mechanics.contains(mechanic)) {
                // Any entry in a skill's mechanics set counts from level 1.
                if (level >= 1) {
                     return true; 
                }
            }

            // Check unlocks
            List<SkillUnlock> unlocks = skill.getUnlocks();
            if (unlocks != null) {
                for (SkillUnlock unlock : unlocks) {
                    if (unlock == null) continue;
                    
                    if (unlock.getType() == UnlockType.MECHANIC) {
                        if (mechanic.equals(unlock.getTarget())) {
                            // Example: an unlock at level 15 gives false at level 14 and true at
                            // level 15.
                            if (level >= unlock.getLevel()) {
                                return true;
                            }
                        }
                    } else if (unlock.getType() == UnlockType.MAGNET) {
                        if ("MAGNETIC_PICKUP".equals(mechanic)) {
                            if (level >= unlock.getLevel()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // The result is a plain yes or no, so the order in which skills are visited does not
        // matter.
        return false;
    }

    public PlayerData getPlayerData(UUID uuid) {
        // The loader runs at most once per absent key, inside the map's compute, so concurrent
        // first lookups for the same UUID wait for one storage read. A null UUID throws, as
        // ConcurrentHashMap rejects null keys.
        return playerDataMap.computeIfAbsent(uuid, k -> {
            PlayerData data = loadPlayerData(uuid);
            // Storage has no record for this player, so fresh data gets the configured
            // notification and HUD defaults.
            if (data == null) {
                data = new PlayerData();
                if (config != null) {
                    data.setShowXpNotifications(config.isDefaultXpNotifications());
                    data.setHudVisible(config.isDefaultHudVisible());
                }
            }
            return data;
        });
    }

    /**
     * A linear, case-insensitive scan of cached players only; players not yet looked up by UUID
     * are not found.
     */
    public PlayerData getPlayerData(String name) {
        // Try to find by name in current map
        for (PlayerData data : playerDataMap.values()) {
            if (name.equalsIgnoreCase(data.getPlayerName())) {
                return data;
            }
        }
        
        // Only loaded players can be found by name
        return null;
    }

    public Map<UUID, PlayerData> getAllPlayerData() {
        // Returns the live map rather than a copy, so callers see and can make changes.
        return playerDataMap;
    }

    /**
     * Merges cached ids first, then any stored ids not already present, without duplicates. Each
     * contains check is linear, so the cost grows with cached times stored players.
     */
    public List<UUID> getAllKnownPlayerIds() {
        List<UUID> uuids = new ArrayList<>();
        // Add currently loaded players
        uuids.addAll(playerDataMap.keySet());
        
        // Add players from storage (not loaded yet)
        List<UUID> stored = storage.getAllPlayerIds();
        for (UUID id : stored) {
            if (!uuids.contains(id)) {
                uuids.add(id);
            }
        }
        return uuids;
    }

    public void registerSkill(SkillDefinition skill) {
        // Re-registering an id that differs only in case replaces the earlier skill.
        skills.put(skill.getId().toLowerCase(), skill);
    }

    public SkillDefinition getSkill(String id) {
        return skills.get(id.toLowerCase());
    }

    public Collection<SkillDefinition> getSkills() {
        return skills.values();
    }

    public void removeSkill(String id) {
        skills.remove(id.toLowerCase());
    }

    /**
     * Skills and config are saved first; their IO errors are only printed and never thrown.
     */
    public void saveAll() {
        saveSkills();
        saveConfig();
        // A failed player save does not stop the others; the first failure is thrown after them.
        RuntimeException failure = null;
        // Only cached players are written; players never looked up stay as they are in storage.
        for (UUID uuid : playerDataMap.keySet()) {
            try {
                savePlayerData(uuid);
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
            }
        }
        if (failure != null) throw failure;
    }

    public DalnoRiaConfig getConfig() {
        return config;
    }

    public void saveConfig() {
        // Overwrites config.json with the current in-memory config.
        try (Writer writer = new FileWriter(dataFolder.resolve("config.json").toFile())) {
            gson.toJson(config, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadConfig() {
        File file = dataFolder.resolve("config.json").toFile();
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                // Gson returns null for an empty file, which the check below turns into a default
                // config.
                config = gson.fromJson(reader, DalnoRiaConfig.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (config == null) {
            config = new DalnoRiaConfig();
            // Writes the fresh default config to disk at once.
            saveConfig();
        }
    }

    // Storage
    private void saveSkills() {
        try (Writer writer = new FileWriter(dataFolder.resolve("skills.json").toFile())) {
            // Writes every skill registered now, including any added or removed at runtime.
            gson.toJson(skills.values(), writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean loadSkills() {
        File file = dataFolder.resolve("skills.json").toFile();
        if (!file.exists())
            return false;

        try (Reader reader = new FileReader(file)) {
            Type listType = new TypeToken<Collection<SkillDefinition>>(){}.getType();
            // An empty file gives null here: nothing is registered, yet the method still returns
            // true.
            Collection<SkillDefinition> loadedSkills = gson.fromJson(reader, listType);
            if (loadedSkills != null) {
                for (SkillDefinition skill : loadedSkills) {
                    skill.validate();
                    if (skill.getTriggers() != null) skill.getTriggers().removeIf(t -> t.getType() == TriggerType.NONE);
                    if (skill.getRequirements() != null) skill.getRequirements().removeIf(r -> r.getType() == RequirementType.NONE);
                    registerSkill(skill);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Returning false makes the constructor rebuild default skills and overwrite
            // skills.json.
            return false;
        }
    }

    public void applyDefaultStatsToAll() {
        // Known ids include stored players, so this walks online and offline players alike.
        for (UUID uuid : getAllKnownPlayerIds()) {
            // getPlayer returns null for offline players, and known IDs include offline ones.
            PlayerRef playerRef = 
                Universe.get().getPlayer(Objects.requireNonNull(uuid));
            
            if (playerRef != null && playerRef.isValid()) {
                Ref<EntityStore> ref = playerRef.getReference();
                if (ref != null && ref.isValid()) {
                    Store<EntityStore> store = ref.getStore();
                    if (store != null) {
                        World world = store.getExternalData().getWorld();
                        if (world != null) {
                            // Recalculation is scheduled on the player's world through execute.
                            // Validity is checked again inside, because the player may leave
                            // before the task runs.
                            world.execute(() -> {
                                if (playerRef.isValid() && ref.isValid()) {
                                     LevelUpUtil.recalculateStats(this, store, playerRef);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    public void savePlayerData(UUID uuid) {
        // Players not in the cache are skipped silently.
        PlayerData data = playerDataMap.get(uuid);
        if (data != null) {
            storage.savePlayer(uuid, data);
        }
    }

    private PlayerData loadPlayerData(UUID uuid) {
        // Reads the active provider directly, bypassing the cache; it may return null for a player
        // with no record.
        return storage.loadPlayer(uuid);
    }
    
    public IStorageProvider getStorage() {
        return storage;
    }

    // --- Migration ---

    public void migrateData(String targetType) {
        // The type comparison ignores case, so "json" and "JSON" count as the same.
        String currentType = config.getStorage().getType();
        if (currentType.equalsIgnoreCase(targetType)) {
            System.out.println("Already using " + targetType);
            return;
        }

        System.out.println("Starting migration from " + currentType + " to " + targetType);
        
        // 1. Create a temporary config for the target
        // Reuse the existing connection settings, overriding only the type
        DalnoRiaConfig.StorageConfig targetConfig = new DalnoRiaConfig.StorageConfig();
        targetConfig.setHost(config.getStorage().getHost());
        targetConfig.setPort(config.getStorage().getPort());
        targetConfig.setDatabase(config.getStorage().getDatabase());
        targetConfig.setUsername(config.getStorage().getUsername());
        targetConfig.setPassword(config.getStorage().getPassword());
        targetConfig.setTablePrefix(config.getStorage().getTablePrefix());
        targetConfig.setType(targetType);

        IStorageProvider targetStorage;
        if ("JSON".equalsIgnoreCase(targetType)) {
            targetStorage = new JsonStorageProvider(dataFolder, gson);
        } else {
            targetStorage = new SqlStorageProvider(targetConfig, gson);
        }

        try {
            targetStorage.init();
            
            int count = 0;
            // 2. Iterate all players
            for (UUID uuid : getAllKnownPlayerIds()) {
                // Load from source (this.storage)
                PlayerData data = loadPlayerData(uuid);
                
                // Save to target
                if (data != null) {
                    targetStorage.savePlayer(uuid, data);
                    count++;
                }
            }
            // Neither the active storage nor the config is switched; the server keeps using the
            // old backend after migration.
            targetStorage.shutdown();
            System.out.println("Migration complete. Transferred " + count + " players.");
            
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            // Appends the cause's message, since a wrapping exception's own message may not state
            // the underlying error.
            if (e.getCause() != null) errorMsg += " (Cause: " + e.getCause().getMessage() + ")";
            System.err.println("Migration failed: " + errorMsg);
            // The target is shut down on failure too, so its connections do not stay open.
            try {
                targetStorage.shutdown();
            } catch (Exception ignored) {}
        }
    }
}
