// Tests of setup(): config.json (job 1) and the crafting recipe pack (job 2).
package de.fenmenex.worker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SetupTest extends ServerTest {
    /**
     * The pack path is fixed and shared by every test, unlike the per-test data folder, so tests
     * that use it delete or create it first.
     */
    static final Path PACK = Path.of("mods/FenmenexWorkerCrafting");

    /**
     * This throws if the file is missing or is not a JSON object.
     */
    static JsonObject json(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    @Test
    void firstRunWritesDefaultConfig() throws Exception {
        // A null config writes no config.json, so the file read below must come from the plugin.
        load(null);
        Path file = data.resolve("config.json");
        JsonObject config = json(file);
        // Set equality ignores key order, but adding or dropping any key fails the test.
        assertEquals(Set.of("_info", "scanRadius", "chestScanRadius", "workerTickMs", "chestScanTickMs", "miningDistance",
            "maxActiveChests", "stuckTimeoutMs", "returnTimeoutMs", "depositThreshold", "maxWorkRadius", "craftingEnabled"),
            config.keySet());
        assertEquals(2000, config.get("workerTickMs").getAsInt());
        assertEquals(3, config.get("maxActiveChests").getAsInt());
        // This checks for a two-space indent and the newline before the key.
        assertTrue(Files.readString(file).contains("\n  \"scanRadius\": 16,"), "pretty JSON");
    }

    @Test
    void existingConfigIsReadAndNotRewritten() throws Exception {
        start(FAST);
        // With the default 5 s scan tick, registration would take 15 s.
        BlockAccess.setBlock(world, 0, 65, 0, "Furniture_Worker_Chest");
        // The timer starts only once the chest is placed.
        long start = System.currentTimeMillis();
        await("chest registered", () -> chestsJson().contains("\"worldName\""));
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The file must still be byte for byte what load() wrote; for example, adding missing
        // defaults to it would fail this.
        assertEquals("{" + FAST + "}", Files.readString(data.resolve("config.json")));
    }

    @Test
    void craftingPackIsWrittenAndRegistered() throws Exception {
        // Deleting the pack first means every file read below was written by this load.
        deleteTree(PACK.toFile());
        load(FAST);
        JsonObject manifest = json(PACK.resolve("manifest.json"));
        // This builds the Group:Name form, the same shape as "Hytale:Base".
        String name = manifest.get("Group").getAsString() + ":" + manifest.get("Name").getAsString();
        assertEquals("Fenmenex:FenmenexWorkerCrafting", name);
        AssetPack pack = AssetModule.get().getAssetPack(name);
        // The paths are compared as given, both relative to the working directory.
        assertEquals(PACK, pack.getRoot());

        JsonObject item = json(PACK.resolve("Server/Item/Items/Furniture/Worker/Furniture_Worker_Chest.json"));
        assertEquals("container", item.getAsJsonObject("BlockType").getAsJsonObject("State").get("Id").getAsString());
        JsonObject recipe = item.getAsJsonObject("Recipe");
        assertEquals(2, recipe.get("TimeSeconds").getAsInt());
        // JsonElement.toString gives compact JSON, so key order and spacing both matter here.
        assertEquals("[{\"ItemId\":\"Furniture_Crude_Chest_Small\",\"Quantity\":1},{\"ItemId\":\"Ore_Iron\",\"Quantity\":1}]",
            recipe.get("Input").toString());
        assertEquals("[{\"Id\":\"Fieldcraft\",\"Type\":\"Crafting\",\"Categories\":[\"Tools\"]},"
            + "{\"Id\":\"Workbench\",\"Type\":\"Crafting\",\"Categories\":[\"Workbench_Survival\"]}]",
            recipe.get("BenchRequirement").toString());
    }

    @Test
    void craftingDisabledDeletesThePack() throws Exception {
        // A bare Server folder stands in for a pack written on an earlier run.
        Files.createDirectories(PACK.resolve("Server"));
        load("\"craftingEnabled\": false");
        // The whole pack folder, not just its contents, must be gone.
        assertFalse(Files.exists(PACK));
    }
}
