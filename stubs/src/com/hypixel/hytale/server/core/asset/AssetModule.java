// Stand-in for the Hytale server API (stubs/): registers asset packs, reading their items, blocks and NPC roles.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AssetModule {
    private static final AssetModule INSTANCE = new AssetModule();

    private final Map<String, AssetPack> packs = new ConcurrentHashMap<>();

    public static AssetModule get() { return INSTANCE; }

    public AssetPack getAssetPack(String name) { return packs.get(name); }

    /**
     * Every Server/Item/Items/**.json under root is an item named after its file; one with a "BlockType"
     * object is a block type too (a container with "State": {"Id": "container", "Capacity": N}), the child
     * of its "Parent". Every Server/NPC/Roles/*.json is an NPC role named after its file.
     */
    public void registerPack(String name, Path root, PluginManifest manifest, AssetPack.PackSource source) {
        for (Path file : jsonFiles(root.resolve("Server/Item/Items"))) {
            String id = baseName(file);
            JsonObject item = read(file);
            JsonObject block = item.has("BlockType") ? item.getAsJsonObject("BlockType") : null;
            Item.register(id, block != null ? id : null);
            if (block == null) continue;
            JsonObject state = block.has("State") ? block.getAsJsonObject("State") : null;
            int capacity = state != null && "container".equals(state.get("Id").getAsString())
                ? state.get("Capacity").getAsInt() : 0;
            String parent = item.has("Parent") ? item.get("Parent").getAsString() : null;
            BlockType.getAssetMap().register(new BlockType(id, parent, capacity));
        }
        for (Path file : jsonFiles(root.resolve("Server/NPC/Roles"))) NPCPlugin.get().registerRole(baseName(file));
        packs.put(name, new AssetPack(root));
    }

    private static List<Path> jsonFiles(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static String baseName(Path file) {
        String n = file.getFileName().toString();
        return n.substring(0, n.length() - ".json".length());
    }

    private static JsonObject read(Path file) {
        try { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
