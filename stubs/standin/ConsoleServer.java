// Stand-in for the game server (stubs/, see README): the console server that loads the plug-in.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.builtin.crafting.component.CraftingManager;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.entity.LivingEntityUseBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Loads the plug-in named by manifest.json, then runs one console line at a time on the world
 * thread and prints what the game client would show (see README for the lines).
 */
public class ConsoleServer {
    private JavaPlugin plugin;
    private World world;
    private Store<EntityStore> store;
    private final Map<String, Ref<EntityStore>> players = new HashMap<>();
    private final Map<Ref<EntityStore>, String> itemPositions = new HashMap<>();
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer();
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.line(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads and sets up the plug-in, then loads the assets. */
    public void start() throws Exception {
        Console.routeSystemStreams();
        Universe.reset();
        EventRegistry.clear();
        CommandRegistry.clear();
        Assets.load();
        world = Universe.get().getWorld();
        store = world.getEntityStore().getStore();
        JsonObject manifest;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Class<?> main = Class.forName(manifest.get("Main").getAsString());
        plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest.get("Name").getAsString()));
        plugin.runSetup();
        store.registerSystem(new DamageSystems.ApplyDamage());
        EventRegistry.dispatch(new LoadedAssetsEvent<>(Assets.ITEMS), Item.class);
        EventRegistry.dispatch(new LoadedAssetsEvent<>(Assets.MODELS), ModelAsset.class);
        Console.print("[world] server started with " + plugin.getName());
    }

    /** Shuts the plug-in down. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        world.drain();
        try {
            plugin.runShutdown();
        } catch (RuntimeException e) {
            Console.print("[world] error in 'stop': " + e);
        }
        Console.print("[world] server stopped");
    }

    /** Runs the lines one by one and returns what they printed. */
    public List<String> run(String... lines) {
        Console.startCapture();
        for (String l : lines) line(l);
        return Console.captured();
    }

    /** Runs one console line on the world thread and waits until the world's queue is empty. */
    public void line(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        try {
            if (w[0].equals("stop")) {
                stop();
                return;
            }
            if (w[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                world.drain();
                return;
            }
            world.execute(() -> {
                try {
                    handle(line.trim(), w);
                } catch (RuntimeException e) {
                    Console.print("[world] error in '" + line.trim() + "': " + e);
                    e.printStackTrace();
                }
            });
            world.drain();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(String line, String[] w) {
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "leave" -> leave(w[1]);
            case "perm" -> player(w[1]).grantPermission(w[2]);
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1, w.length > 2 ? Float.parseFloat(w[2]) : 0.05f);
            case "drop" -> drop(w[1], w[3], w.length > 4 ? Double.parseDouble(w[4]) : 3);
            default -> {
                if (!players.containsKey(w[0])) {
                    Console.print("[world] unknown line or player: " + line);
                    return;
                }
                playerLine(w[0], w[1].startsWith("/") ? "/" : w[1], line.substring(w[0].length()).trim(), w);
            }
        }
        reportItems();
    }

    private void playerLine(String name, String verb, String rest, String[] w) {
        Ref<EntityStore> ref = players.get(name);
        Player player = player(name);
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        switch (verb) {
            case "/" -> {
                String input = rest.substring(1);
                AbstractCommand command = CommandRegistry.get(input.split("\\s+")[0]);
                if (command == null) player.sendMessage(com.hypixel.hytale.server.core.Message.raw("Unknown command: " + input));
                else command.run(new CommandContext(player, input));
            }
            case "say" -> {
                Console.print("[" + name + "] says: " + rest.substring(3).trim());
                EventRegistry.dispatch(new PlayerChatEvent(playerRef), null);
            }
            case "hold" -> {
                ItemStack stack = w[2].equals("nothing") ? null : new ItemStack(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (stack != null && w.length > 4) stack = stack.withDurability(Double.parseDouble(w[4]));
                player.getInventory().getHotbar().setItemStackForSlot(player.getInventory().getActiveHotbarSlot(), stack);
            }
            case "inventory" -> {
                Inventory inv = player.getInventory();
                ItemContainer[] parts = {inv.getHotbar(), inv.getTools(), inv.getStorage()};
                String[] partNames = {"hotbar", "tools", "storage"};
                for (int p = 0; p < parts.length; p++) {
                    for (short i = 0; i < parts[p].getCapacity(); i++) {
                        ItemStack s = parts[p].getItemStack(i);
                        if (s != null) Console.print("[" + name + "] " + partNames[p] + " " + i + ": " + s);
                    }
                }
            }
            case "break" -> breakBlock(ref, player, w[2]);
            case "place" -> {
                ItemStack held = player.getInventory().getItemInHand();
                PlaceBlockEvent event = store.invoke(ref, new PlaceBlockEvent(held != null ? held : new ItemStack(w[2], 1), new Vector3i(0, 64, 2)));
                Console.print("[world] place " + w[2] + (event.isCancelled() ? " cancelled" : " placed"));
            }
            case "use" -> {
                store.invoke(ref, new UseBlockEvent.Post(BlockType.getAssetMap().getAssetMap().get(w[2])));
                EventRegistry.dispatch(new LivingEntityUseBlockEvent(ref, w[2]), null);
                Console.print("[world] use " + w[2]);
            }
            case "interact" -> {
                Ref<EntityStore> target = w[2].equals("entity") ? npc("Sheep") : null;
                PlayerInteractEvent event = EventRegistry.dispatch(new PlayerInteractEvent(ref, target,
                        w[2].equals("block") ? new Vector3i(0, 64, 2) : null), null);
                if (target != null) store.removeEntity(target);
                Console.print("[world] interact " + w[2] + (event.isCancelled() ? " cancelled" : " done"));
            }
            case "craft" -> craft(ref, player, w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "queue" -> {
                store.getComponent(ref, CraftingManager.getComponentType()).queue(recipe(w[2]), Integer.parseInt(w[3]));
                Console.print("[world] queued " + w[3] + "x " + w[2]);
            }
            case "kill" -> {
                Ref<EntityStore> npc = npc(w[2]);
                float health = store.getComponent(npc, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).getMax();
                damage(npc, w[2], new Damage(new Damage.EntitySource(ref), new DamageCause("attack"), health * 10));
                store.removeEntity(npc);
            }
            case "hit" -> {
                Damage damage = new Damage(new Damage.EntitySource(ref), new DamageCause("attack"), Float.parseFloat(w[3]));
                if (w.length > 4 && w[4].equals("blocked")) damage.putMetaObject(Damage.BLOCKED, true);
                damage(players.get(w[2]), w[2], damage);
            }
            case "shoot" -> {
                Ref<EntityStore> projectile = store.addEntity(new Holder<EntityStore>()
                        .addComponent(ProjectileComponent.getComponentType(), new ProjectileComponent(w[3])), AddReason.SPAWN);
                damage(players.get(w[2]), w[2], new Damage(new Damage.ProjectileSource(ref, projectile),
                        new DamageCause("projectile"), Float.parseFloat(w[4])));
                store.removeEntity(projectile);
            }
            case "fall" -> damage(ref, name, new Damage(new Damage.Source() {
            }, new DamageCause("fall"), Float.parseFloat(w[2])));
            case "move" -> move(ref, List.of(w).subList(2, w.length));
            case "click", "type" -> {
                int end = 3; // the selector is every word from w[2] that starts with '#'; the rest is the text
                while (end < w.length && w[end].startsWith("#")) end++;
                String[] parts = rest.split("\\s+", end);
                ui(ref, name, verb, String.join(" ", java.util.Arrays.copyOfRange(w, 2, end)), parts.length == end ? parts[end - 1] : "");
            }
            case "screen" -> {
                if (player.getPageManager().getScreen() != null) player.getPageManager().getScreen().dump();
                if (player.getHudManager().getScreen() != null) player.getHudManager().getScreen().dump();
            }
            case "stats" -> {
                EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
                for (int i = 0; i < EntityStatType.getAssetMap().getNextIndex(); i++) {
                    EntityStatValue v = stats.get(i);
                    Console.print("[" + name + "] stat " + EntityStatType.getAssetMap().getAsset(i).getId() + ": " + v.get() + "/" + v.getMax());
                }
                Console.print("[" + name + "] stat movement speed: "
                        + store.getComponent(ref, MovementManager.getComponentType()).getSettings().baseSpeed);
            }
            default -> Console.print("[world] unknown line: " + name + " " + rest);
        }
    }

    /** The UUID of a player name, the same every run. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("Player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name) {
        UUID uuid = uuidOf(name);
        PlayerRef playerRef = new PlayerRef(uuid, name);
        Player player = new Player(name, world);
        Holder<EntityStore> holder = new Holder<EntityStore>()
                .addComponent(Player.getComponentType(), player)
                .addComponent(PlayerRef.getComponentType(), playerRef)
                .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0)))
                .addComponent(Velocity.getComponentType(), new Velocity())
                .addComponent(MovementStatesComponent.getComponentType(), new MovementStatesComponent())
                .addComponent(MovementManager.getComponentType(), new MovementManager(name))
                .addComponent(EntityStatMap.getComponentType(), new EntityStatMap())
                .addComponent(CraftingManager.getComponentType(), new CraftingManager());
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.LOAD);
        player.setReference(ref);
        playerRef.setReference(ref);
        players.put(name, ref);
        Universe.get().addPlayer(playerRef);
        Console.print("[world] " + name + " joined (" + uuid + ")");
        EventRegistry.dispatch(new PlayerConnectEvent(store.holderOf(ref), playerRef), null);
    }

    private void leave(String name) {
        Ref<EntityStore> ref = players.remove(name);
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        EventRegistry.dispatch(new PlayerDisconnectEvent(playerRef), null);
        store.removeEntity(ref);
        Universe.get().removePlayer(playerRef.getUuid());
        Console.print("[world] " + name + " left");
    }

    private Player player(String name) {
        return store.getComponent(players.get(name), Player.getComponentType());
    }

    private void breakBlock(Ref<EntityStore> ref, Player player, String blockId) {
        BlockType block = BlockType.getAssetMap().getAssetMap().get(blockId);
        if (block == null) {
            Console.print("[world] unknown block " + blockId);
            return;
        }
        DamageBlockEvent hit = store.invoke(ref, new DamageBlockEvent(player.getInventory().getItemInHand(), block, 1.0f));
        Console.print("[world] damage " + blockId + ": " + hit.getDamage());
        BreakBlockEvent event = store.invoke(ref, new BreakBlockEvent(player.getInventory().getItemInHand(), new Vector3i(0, 64, 2), block));
        if (event.isCancelled()) {
            Console.print("[world] break " + blockId + " cancelled");
            return;
        }
        BlockGathering.Breaking breaking = block.getGathering().getBreaking();
        Console.print("[world] break " + blockId + " drops "
                + BlockHarvestUtils.getDrops(block, breaking.getQuantity(), breaking.getItemId(), breaking.getDropListId()));
    }

    private CraftingRecipe recipe(String id) {
        CraftingRecipe recipe = Assets.RECIPES.get(id);
        if (recipe == null) throw new IllegalArgumentException("unknown recipe " + id);
        return recipe;
    }

    private void craft(Ref<EntityStore> ref, Player player, String id, int quantity) {
        CraftingRecipe recipe = recipe(id);
        if (store.invoke(ref, new CraftRecipeEvent.Pre(recipe, quantity)).isCancelled()) {
            Console.print("[world] craft " + id + " cancelled");
            return;
        }
        store.invoke(ref, new CraftRecipeEvent.Post(recipe, quantity));
        giveOutput(player, recipe, quantity);
    }

    private void giveOutput(Player player, CraftingRecipe recipe, int times) {
        ItemStack out = recipe.getPrimaryOutput().toItemStack();
        out = out.withQuantity(out.getQuantity() * times);
        player.getInventory().getCombinedHotbarFirst().addItemStack(out);
        Console.print("[world] crafted " + recipe.getId() + ": " + out + " to " + player.getDisplayName());
    }

    private Ref<EntityStore> npc(String model) {
        return store.addEntity(new Holder<EntityStore>()
                .addComponent(ModelComponent.getComponentType(), new ModelComponent(model))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(3, 64, 0)))
                .addComponent(EntityStatMap.getComponentType(), new EntityStatMap()), AddReason.SPAWN);
    }

    /** The damage pipeline on the victim, then what became of it; a dead player respawns. */
    private void damage(Ref<EntityStore> victim, String name, Damage damage) {
        EntityStatMap stats = store.getComponent(victim, EntityStatMap.getComponentType());
        store.invoke(victim, damage);
        EntityStatValue health = stats.get(DefaultEntityStatTypes.getHealth());
        Console.print("[world] " + name + (damage.isCancelled() ? " damage cancelled" : " took " + damage.getAmount() + " damage")
                + " (Health " + health.get() + "/" + health.getMax() + ")");
        if (store.getComponent(victim, DeathComponent.getComponentType()) != null) {
            Console.print("[world] " + name + " died");
            if (store.getComponent(victim, Player.getComponentType()) != null) {
                store.removeComponent(victim, DeathComponent.getComponentType());
                stats.setStatValue(DefaultEntityStatTypes.getHealth(), health.getMax());
                Console.print("[world] " + name + " respawned");
            }
        }
    }

    /** Sets the named states (e.g. "climbing idle" for a player holding still on a ladder) and the velocity. */
    private void move(Ref<EntityStore> ref, List<String> states) {
        String state = states.contains("idle") ? "idle" : states.get(0);
        MovementStates s = store.getComponent(ref, MovementStatesComponent.getComponentType()).getMovementStates();
        for (java.lang.reflect.Field f : MovementStates.class.getFields()) {
            try {
                f.setBoolean(s, states.contains(f.getName()) || (f.getName().equals("onGround") && !states.contains("gliding") && !states.contains("swimming")));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        s.horizontalIdle = states.contains("idle");
        s.inFluid = states.contains("swimming");
        Velocity v = store.getComponent(ref, Velocity.getComponentType());
        switch (state) {
            case "idle" -> v.set(0, 0, 0);
            case "jumping" -> v.set(0, 4, 0);
            case "climbing" -> v.set(0, 2, 0);
            default -> v.set(5, 0, 0);
        }
        Console.print("[world] " + store.getComponent(ref, Player.getComponentType()).getDisplayName() + " is " + String.join(" and ", states));
    }

    private void tick(int times, float dt) {
        for (int i = 0; i < times; i++) {
            store.tick(dt);
            for (Ref<EntityStore> ref : players.values()) {
                CraftingManager.CraftingJob job = store.getComponent(ref, CraftingManager.getComponentType()).progress();
                if (job != null) giveOutput(store.getComponent(ref, Player.getComponentType()), job.getRecipe(), 1);
            }
            moveItems(dt);
        }
    }

    /** Item entities move by their velocity (the only physics the stand-in has). */
    private void moveItems(float dt) {
        for (Ref<EntityStore> ref : store.getEntities()) {
            Velocity v = store.getComponent(ref, Velocity.getComponentType());
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (store.getComponent(ref, ItemComponent.getComponentType()) == null || v == null || t == null) continue;
            Vector3d p = t.getPosition();
            t.setPosition(new Vector3d(p.x + v.getX() * dt, p.y + v.getY() * dt, p.z + v.getZ() * dt));
        }
    }

    private void drop(String itemId, String near, double distance) {
        Vector3d at = store.getComponent(players.get(near), TransformComponent.getComponentType()).getPosition();
        Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(store, List.of(new ItemStack(itemId, 1)),
                new Vector3d(at.x + distance, at.y, at.z), null);
        store.addEntity(holders[0], AddReason.SPAWN);
    }

    /** Prints each item entity that appeared or moved. */
    private void reportItems() {
        for (Ref<EntityStore> ref : new ArrayList<>(store.getEntities())) {
            ItemComponent item = store.getComponent(ref, ItemComponent.getComponentType());
            if (item == null) continue;
            String at = store.getComponent(ref, TransformComponent.getComponentType()).getPosition().toString();
            String before = itemPositions.put(ref, at);
            if (!at.equals(before)) {
                Console.print("[world] item " + item.getItemStack() + (before == null ? " spawned at " : " moved to ") + at);
            }
        }
    }

    private void ui(Ref<EntityStore> ref, String name, String verb, String selector, String text) {
        Player player = player(name);
        UiScreen screen = player.getPageManager().getScreen();
        InteractiveCustomUIPage<?> page = player.getPageManager().getCustomPage();
        if (screen == null || page == null) {
            Console.print("[" + name + "] ui error: no page open");
            return;
        }
        Map<String, String> data = verb.equals("click") ? screen.click(selector) : screen.type(selector, text);
        if (data == null) {
            if (verb.equals("click")) Console.print("[" + name + "] ui error: nothing bound to " + selector);
            return;
        }
        if (data.isEmpty()) return; // the element was unknown or hidden (already printed)
        page.receive(ref, store, data);
    }
}
