// Stand-in for the game server (stubs/, see README): not the real server.
package standin;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The small asset set of the stand-in, read from standin-assets.txt on the class path. */
public final class Assets {
    public static final DefaultAssetMap<String, Item> ITEMS = new DefaultAssetMap<>();
    public static final DefaultAssetMap<String, ModelAsset> MODELS = new DefaultAssetMap<>();
    static final Map<String, CraftingRecipe> RECIPES = new HashMap<>();
    private static final Map<String, List<ItemStack>> DROP_LISTS = new HashMap<>();
    private static boolean loaded;

    private Assets() {
    }

    public static Item item(String id) {
        return ITEMS.getAssetMap().get(id);
    }

    public static List<ItemStack> dropList(String id) {
        return DROP_LISTS.getOrDefault(id, List.of());
    }

    /** Lines: stat ID BASE | item ID DURABILITY NAME... | block ID drop ITEM N or droplist LIST | droplist ID ITEM:N... | recipe ID OUTPUT N | model ID | sound ID FILE */
    static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try (InputStream in = Assets.class.getClassLoader().getResourceAsStream("standin-assets.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) continue;
                switch (f[0]) {
                    case "stat" -> EntityStatType.getAssetMap().add(f[1], new EntityStatType(f[1], Float.parseFloat(f[2])));
                    case "item" -> {
                        ITEMS.getAssetMap().put(f[1], new Item(f[1], Double.parseDouble(f[2])));
                        String name = String.join(" ", List.of(f).subList(3, f.length));
                        I18nModule.get().putMessage("en-US", "items." + f[1] + ".name", name);
                    }
                    case "block" -> BlockType.getAssetMap().getAssetMap().put(f[1], new BlockType(f[1], new BlockGathering(
                            f[2].equals("drop") ? new BlockGathering.Breaking(f[3], null, Integer.parseInt(f[4]))
                                    : new BlockGathering.Breaking(null, f[3], 1), null)));
                    case "droplist" -> {
                        List<ItemStack> drops = new ArrayList<>();
                        for (int i = 2; i < f.length; i++) {
                            String[] d = f[i].split(":");
                            drops.add(new ItemStack(d[0], Integer.parseInt(d[1])));
                        }
                        DROP_LISTS.put(f[1], drops);
                    }
                    case "recipe" -> RECIPES.put(f[1], new CraftingRecipe(f[1], new MaterialQuantity(f[2], Integer.parseInt(f[3]))));
                    case "model" -> MODELS.getAssetMap().put(f[1], new ModelAsset(f[1]));
                    case "sound" -> SoundEvent.getAssetMap().add(f[1], new SoundEvent(f[1], f[2]));
                    default -> throw new IllegalArgumentException("Unknown asset line: " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("standin-assets.txt could not be read", e);
        }
    }
}
